/*
 * Carries the metric name one SQL parse produced; OTHER is the name used when no operation and
 * table were found.
 */
package java.com.chronon.apm.db.sql.parse;

public class ParsedSQL {

    public static final String OTHER = "SQL/other";

    private final String metricName;

    ParsedSQL(String metricName) {
        this.metricName = metricName;
    }

    public String metricName() {
        return metricName;
    }
}
