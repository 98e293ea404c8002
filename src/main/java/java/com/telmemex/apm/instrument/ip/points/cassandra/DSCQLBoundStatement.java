package java.com.chronon.apm.instrument.ip.points.cassandra;

/**
 * Added to the DataStax driver's BoundStatement; bridges to its preparedStatement(), whose
 * getQueryString() holds the CQL.
 */
public interface DSCQLBoundStatement {
    Object preparedStatement();
}
