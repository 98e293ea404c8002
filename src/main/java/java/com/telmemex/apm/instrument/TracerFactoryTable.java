/*
 * Maps each pointCutId to the factory that serves it: the int constants name the slots and
 * factoryTable holds the factories in the same order, so the id pushed into rewritten code selects
 * its factory by plain array index.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.points.async.FutureTaskIP;
import java.com.chronon.apm.instrument.ip.points.cassandra.CassandraIP;
import java.com.chronon.apm.instrument.ip.points.db.sql.JdbcIP;
import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.com.chronon.apm.instrument.ip.points.http.HttpURLConnectionIP;
import java.com.chronon.apm.instrument.ip.points.jaxrs.ExceptionMapperIP;
import java.com.chronon.apm.instrument.ip.points.naming.TxnNameIP;
import java.com.chronon.apm.instrument.ip.points.servlet.HttpServletIP;
import java.com.chronon.apm.instrument.ip.points.servlet.ServletAsyncIP;
import java.com.chronon.apm.txn.MethodTracerFactory;

/**
 * One factory per kind of point, shared by every point of that kind; a point's pointCutId is its
 * index here.
 */
public class TracerFactoryTable {

    /**
     * Each constant must equal its factory's position below; ids are compiled into instrumented
     * methods as int constants, so moving an entry redirects classes already rewritten, and a new
     * factory goes at the end with the next number, 13.
     */
    public static final int SERVLET_SERVICE = 0;
    public static final int SERVLET_START_ASYNC = 1;
    public static final int SQL_STATEMENT = 2;
    public static final int SQL_PREPARED_STATEMENT = 3;
    public static final int PREPARE_STATEMENT = 4;
    /**
     * Shared by the FutureTask and DefaultResultSetFuture constructor points.
     */
    public static final int CARRIER_CONSTRUCTOR = 5;
    public static final int FUTURE_TASK_RUN = 6;
    public static final int RESULT_SET_FUTURE_SET = 7;
    public static final int CASSANDRA_EXECUTE = 8;
    public static final int HTTP_URL_CONNECTION = 9;
    public static final int EXCEPTION_MAPPER = 10;
    public static final int TXN_NAME = 11;
    public static final int CUSTOM_SEGMENT = 12;

    /**
     * For example SQL_PREPARED_STATEMENT, which is 3, selects the fourth entry, the
     * PreparedStatement factory.
     */
    public static final MethodTracerFactory[] factoryTable = {
            new HttpServletIP.ServiceTracerFactory(),
            new ServletAsyncIP.StartAsyncTracerFactory(),
            new JdbcIP.StatementTracerFactory(),
            new JdbcIP.PreparedStatementTracerFactory(),
            new JdbcIP.PrepareStatementTracerFactory(),
            new FutureTaskIP.CarrierConstructorFactory(),
            new FutureTaskIP.RunTracerFactory(),
            new CassandraIP.ResultSetFutureSetFactory(),
            new CassandraIP.ExecuteAsyncTracerFactory(),
            new HttpURLConnectionIP.GetInputStreamTracerFactory(),
            new ExceptionMapperIP.ToResponseTracerFactory(),
            new TxnNameIP.TxnNameTracerFactory(),
            new DSSegmentIP.CustomSegmentMethodTracerFactory()
    };
}
