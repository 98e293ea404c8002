package java.com.chronon.apm.instrument.ip.points.cassandra;

/**
 * Added to the DataStax driver's RegularStatement; bridges to its getQueryString().
 */
public interface DSCQLRegularStatement {
    String getQueryString();
}
