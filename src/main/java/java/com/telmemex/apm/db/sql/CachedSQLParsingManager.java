package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches parse results by SQL text. Not thread safe: one per transaction.
 */
public class CachedSQLParsingManager implements ISQLParsingManager {

    private final ISQLParsingManager delegate;
    private final Map<String, ParsedSQL> cache = new HashMap<>();

    public CachedSQLParsingManager(ISQLParsingManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public ParsedSQL parse(String sql, Object metaData) {
        ParsedSQL parsed = cache.get(sql);
        if (parsed == null) {
            parsed = delegate.parse(sql, metaData);
            // "SQL/other" found without metadata is not kept: a later call with metadata may still name the table.
            if (metaData != null || !ParsedSQL.OTHER.equals(parsed.metricName())) {
                cache.put(sql, parsed);
            }
        }
        return parsed;
    }
}
