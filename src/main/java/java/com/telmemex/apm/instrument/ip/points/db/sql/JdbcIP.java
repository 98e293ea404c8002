/*
 * Traces JDBC statement execution with SQL tracers. When prepareStatement returns, its tracer
 * records the SQL string that produced the returned statement in a weak-keyed map, and a later
 * execute on that prepared statement looks the SQL up there. Both execute factories make no tracer
 * when the current tracer is already an SQL statement tracer, so an execute reached from inside
 * another traced execute is counted once. Weak keys let an entry be dropped once the application
 * lets go of its statement.
 */
package java.com.chronon.apm.instrument.ip.points.db.sql;

import java.com.chronon.apm.libs.com.google.common.collect.MapMaker;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.SQLStatementMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.util.Map;

/**
 * Statement.execute*(String ...), PreparedStatement.execute*() and Connection.prepareStatement.
 */
public class JdbcIP {

    /**
     * The SQL each prepared statement was made from; weak identity keys.
     */
    private static final Map<Object, String> PREPARED_SQL = new MapMaker().weakKeys().makeMap();

    public static class StatementTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            // An execute called while another execute is being traced would otherwise add a second
            // tracer for the same query.
            if (transaction.getCurrentMethodTracer() instanceof SQLStatementMethodTracer) {
                return null;
            }
            // For Statement.execute*(String ...), the first argument is the SQL text.
            return new SQLStatementMethodTracer(transaction, classMethodSig, (String) methodArgs[0]);
        }
    }

    public static class PreparedStatementTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            if (thisObj instanceof DSDelegatingPreparedStatement
                    || transaction.getCurrentMethodTracer() instanceof SQLStatementMethodTracer) {
                return null;
            }
            // The SQL is null when this statement did not come from a traced prepareStatement, or
            // when its map entry is gone.
            return new SQLStatementMethodTracer(transaction, classMethodSig, PREPARED_SQL.get(thisObj));
        }
    }

    /**
     * Remembers the SQL of the statement prepareStatement returns.
     */
    public static class PrepareStatementTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, final Object[] methodArgs) {
            return new MethodTracer(transaction, classMethodSig) {
                @Override
                protected void finish(Object returnValue) {
                    super.finish(returnValue);
                    // The statement object is known only once the call has returned. A null
                    // return, or a first argument that is not a String, records nothing.
                    if (returnValue != null && methodArgs.length > 0 && methodArgs[0] instanceof String) {
                        PREPARED_SQL.put(returnValue, (String) methodArgs[0]);
                    }
                }
            };
        }
    }
}
