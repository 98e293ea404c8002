/*
 * Checks how SQL text becomes a metric name: the operation and the first table, with quotes and
 * backticks removed and a schema kept, or "SQL/other" for other statements and for null. A table
 * from result metadata is used only when the text names none. The cached manager returns the same
 * result for the same text but still lets metadata fill in a table later. Literals are replaced
 * with "?".
 */
package java.com.chronon.apm.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.com.chronon.apm.db.sql.parse.SQLParsingManager;

import org.junit.Test;

public class SqlParsingTest {

    private static String name(String sql, Object metaData) {
        // Parses with an optional metadata object and returns only the metric name.
        return SQLParsingManager.INSTANCE.parse(sql, metaData).metricName();
    }

    /** Stands for a driver's ResultSetMetaData, which boot code reaches by reflection. */
    public static class TableMeta {
        private final String table;

        TableMeta(String table) {
            this.table = table;
        }

        public String getTableName(int column) {
            // Only column 1 reports a table; every other column gives null.
            return column == 1 ? table : null;
        }
    }

    private static Object tableMeta(String table) {
        return new TableMeta(table);
    }

    @Test
    public void namesOpAndFirstTable() {
        // Leading whitespace, upper case, a newline, an alias and a join do not matter; only the
        // first table after FROM is named.
        assertEquals("SQL/select/Users", name(" SELECT a, b\nFROM Users u join t2 on x", null));
        // The quotes around each part are removed and the dot is kept, so "s"."T" gives s.T.
        assertEquals("SQL/insert/s.T", name("insert into \"s\".\"T\" (a) values (1)", null));
        // Backticks are removed, and the table inside the subquery does not change the name.
        assertEquals("SQL/update/T", name("Update `T` set a = (select b from U)", null));
        assertEquals("SQL/delete/T", name("delete from T where id = 1", null));
    }

    @Test
    public void otherAndMetadataFallback() {
        // A create statement gives "SQL/other" even when metadata names a table.
        assertEquals("SQL/other", name("create table T (a int)", tableMeta("X")));
        assertEquals("SQL/other", name(null, null));
        // An empty table name from metadata is not used, so "select 1" stays "SQL/other".
        assertEquals("SQL/other", name("select 1", tableMeta("")));
        assertEquals("SQL/select/X", name("select 1", tableMeta("X")));
        // Metadata is used only when the text has no table: "select 1" with X gives X, but "select
        // a from T" keeps T.
        assertEquals("SQL/select/T", name("select a from T", tableMeta("X")));
    }

    @Test
    public void cacheKeepsResultAndLetsMetadataResolveLater() {
        CachedSQLParsingManager cached = new CachedSQLParsingManager(SQLParsingManager.INSTANCE);
        // The same text without metadata returns the identical cached object.
        assertSame(cached.parse("select a from T", null), cached.parse("select a from T", null));
        assertEquals("SQL/other", cached.parse("select 1", null).metricName());
        // A "SQL/other" result for text that got no metadata does not block a later call on the
        // same text with metadata from resolving to "SQL/select/X".
        assertEquals("SQL/select/X", cached.parse("select 1", tableMeta("X")).metricName());
    }

    @Test
    public void obfuscatesLiterals() {
        SqlObfuscator o = new SqlObfuscator();
        // The quoted string with a doubled quote, the integer and the decimal each become "?",
        // while the digits inside names such as col_2 and t1 are kept.
        assertEquals("select col_2 from t1 where a = ? and b = ? or c = ?",
                o.obfuscateSql("select col_2 from t1 where a = 'it''s 5' and b = 42 or c = 1.5"));
        assertNull(o.obfuscateSql(null));
    }
}
