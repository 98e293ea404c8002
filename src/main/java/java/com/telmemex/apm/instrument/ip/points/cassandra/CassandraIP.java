/*
 * Names and times asynchronous Cassandra queries. When executeAsync runs in a transaction,
 * ExecuteAsyncTracerFactory reads the CQL from the statement and turns the parser's SQL metric
 * name into a Cassandra one. It stores that name on the transaction as the upcoming async metric
 * name before the method body runs, so the segment attached to the returned future can carry it.
 * When the future's result is set, ResultSetFutureSetFactory saves that segment's duration.
 */
package java.com.chronon.apm.instrument.ip.points.cassandra;

import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.com.chronon.apm.txn.ISQLMethodTracer;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionSegment;

/**
 * SessionManager.executeAsync(Statement) of the DataStax driver 3.x, and the completion of the
 * DefaultResultSetFuture it returns, which ends the async segment named by the query's metric.
 */
public class CassandraIP {

    public static class ExecuteAsyncTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            final String cql = queryString(methodArgs[0]);
            // Only the leading "SQL" of the parsed metric name is replaced, so a name such as
            // "SQL/select/users" becomes "Cassandra/select/users".
            String metricName = "Cassandra" + transaction.getSqlParsingManager().parse(cql, null).metricName().substring("SQL".length());
            // Set at method begin, before the driver builds the future, so the name is already
            // pending when the future's segment is made.
            transaction.setUpcomingAsyncMetricName(metricName);
            return new CQLMethodTracer(transaction, classMethodSig, metricName, cql);
        }

        /**
         * Reads the CQL from a plain or bound statement. Any other statement type, or a reflective
         * failure on the prepared statement, gives null.
         */
        private static String queryString(Object statement) {
            try {
                if (statement instanceof DSCQLRegularStatement) {
                    return ((DSCQLRegularStatement) statement).getQueryString();
                }
                if (statement instanceof DSCQLBoundStatement) {
                    return (String) InstrumentationHelper.invoke(((DSCQLBoundStatement) statement).preparedStatement(), "getQueryString");
                }
            } catch (ReflectiveOperationException ignore) {
            }
            return null;
        }
    }

    /**
     * A metric tracer that also exposes its CQL as the SQL text of ISQLMethodTracer.
     */
    static class CQLMethodTracer extends MetricMethodTracer implements ISQLMethodTracer {
        private final String cql;

        CQLMethodTracer(Transaction transaction, String classMethodSig, String metricName, String cql) {
            super(transaction, classMethodSig, metricName);
            this.cql = cql;
        }

        @Override
        public String getSql() {
            return cql;
        }
    }

    /**
     * The result (or failure) is set: the predetermined segment's duration is saved.
     */
    public static class ResultSetFutureSetFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction noTransaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // Null when no segment was attached to this future, and then nothing is recorded.
            TransactionSegment segment = ((TxnCarrier) thisObj).getDsTxnSegment();
            if (segment != null) {
                segment.savePredeterminedSegmentDuration();
            }
            // No tracer is returned, so the set call itself is not timed.
            return null;
        }
    }
}
