/*
 * Matches the SQL text once against an anchored, case-insensitive pattern, takes the table from
 * that match or else from the result metadata by reflection, and joins the lower-cased operation
 * and the table into the metric name.
 */
package java.com.chronon.apm.db.sql.parse;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names the metric "SQL/op/table" for select, insert, update and delete, "SQL/other" otherwise.
 */
public class SQLParsingManager implements ISQLParsingManager {

    public static final SQLParsingManager INSTANCE = new SQLParsingManager();

    // Table: the word after "update", else after the first "from" or "into"; quotes and brackets removed.
    private static final Pattern SQL = Pattern.compile(
            "^\\s*(select|insert|update|delete)\\b(?:(?:(?<=update)|.*?\\b(?:from|into))\\s+([^\\s,;()]+))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Override
    public ParsedSQL parse(String sql, Object metaData) {
        Matcher m = sql == null ? null : SQL.matcher(sql);
        if (m == null || !m.find()) {
            return new ParsedSQL(ParsedSQL.OTHER);
        }
        // Quote, backtick and bracket characters are stripped, so "Users" becomes Users and
        // [dbo].[t] becomes dbo.t; a bare "select 1" leaves group 2 null.
        String table = m.group(2) == null ? null : m.group(2).replaceAll("[\"`\\[\\]]", "");
        if (table == null && metaData != null) {
            try {
                // Asks for the table of column 1, the first result column; a reflective failure
                // leaves table null, and the result then falls to OTHER.
                table = (String) InstrumentationHelper.invoke(metaData, "getTableName", new Class<?>[]{int.class}, 1);
            } catch (ReflectiveOperationException ignore) {
            }
        }
        if (table == null || table.isEmpty()) {
            return new ParsedSQL(ParsedSQL.OTHER);
        }
        // Only the operation is lower-cased: "INSERT INTO Orders" gives SQL/insert/Orders.
        return new ParsedSQL("SQL/" + m.group(1).toLowerCase(Locale.ROOT) + "/" + table);
    }
}
