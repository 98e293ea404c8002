package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;

import javax.annotation.Nullable;

public interface ISQLParsingManager {

    /**
     * metaData is a java.sql.ResultSetMetaData, held as Object: java.sql is not visible to the boot loader.
     */
    ParsedSQL parse(String sql, @Nullable Object metaData);
}
