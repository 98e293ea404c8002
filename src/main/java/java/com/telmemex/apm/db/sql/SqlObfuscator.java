package java.com.chronon.apm.db.sql;

import java.util.regex.Pattern;

/**
 * Replaces string literals ('' escapes included) and number literals with ?; digits inside identifiers stay.
 */
public class SqlObfuscator {

    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'|\\b\\d+(?:\\.\\d+)?\\b");

    public String obfuscateSql(String sql) {
        return sql == null ? null : LITERAL.matcher(sql).replaceAll("?");
    }
}
