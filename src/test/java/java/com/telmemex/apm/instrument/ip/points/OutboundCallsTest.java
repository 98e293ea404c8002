/*
 * Checks that outbound HTTP and CQL calls made inside a transaction show up in its report as
 * External and Cassandra metrics. Each test passes its work to inTxn, which runs it inside a
 * static entry method of fixtures.OutboundCalls. It then uses Reported.metricDataFor to poll drips
 * until the transaction's name is reported. named and firstCallData walk the nested JSON maps and
 * lists of that report. Every class comes from the one LOADER, built with the fixtures. and driver
 * prefixes.
 */
package java.com.chronon.apm.instrument.ip.points;

import java.com.chronon.apm.instrument.InstrumentationCode;
import java.com.chronon.apm.instrument.RewritingClassLoader;
import java.com.chronon.apm.instrument.TracerFactoryTable;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Reported;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OutboundCallsTest {

    /**
     * Used both as a LOADER prefix and to build full driver class names below, so the two always
     * agree.
     */
    private static final String DRIVER = "com.datastax.driver.core.";
    /** One loader for the class: each class is rewritten once per JVM. */
    private static final RewritingClassLoader LOADER = new RewritingClassLoader("fixtures.", DRIVER);

    @Test
    public void outboundHttpCallIsAnExternalCallToItsHost() throws Exception {
        // The connection is built reflectively so that the loader's FakeConnection is used; its
        // host, some.host, is what the External metric and the hst field are later asserted to
        // carry.
        inTxn("http", () -> ((HttpURLConnection) LOADER.loadClass("fixtures.FakeConnection").getConstructor(URL.class)
                .newInstance(new URL("http://some.host/x"))).getInputStream());

        // The fixture's http entry is expected to name its transaction /http-call.
        Map<?, ?> data = Reported.metricDataFor("/http-call");
        assertTrue(named(data, "parent", "/http-call").containsKey("External/some.host"));
        assertEquals("some.host", firstCallData(data).get("hst"));
    }

    @Test
    public void cqlQueryIsACassandraCallAndItsFutureAnAsyncSegmentUntilSet() throws Exception {
        inTxn("cql", () -> {
            // What the instrumented SessionManager.executeAsync does, without a cluster.
            Object select = LOADER.loadClass(DRIVER + "SimpleStatement").getConstructor(String.class, Object[].class)
                    .newInstance("select * from users where id = 1", new Object[0]);
            // The statement is the only argument passed to the tracer; the asserted metric
            // Cassandra/select/users and the sql with 1 replaced by ? are expected to come from
            // its query text.
            MethodTracer tracer = InstrumentationCode.onMethodBegin(null, TracerFactoryTable.CASSANDRA_EXECUTE,
                    "com/datastax/driver/core/SessionManager:executeAsync:(Lcom/datastax/driver/core/Statement;)"
                            + "Lcom/datastax/driver/core/ResultSetFuture;", new Object[]{select});
            Class<?> futureCls = LOADER.loadClass(DRIVER + "DefaultResultSetFuture");
            // Takes the first declared constructor; passing three nulls requires it to take
            // exactly three reference parameters.
            Constructor<?> constructor = futureCls.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Object future = constructor.newInstance(null, null, null);
            // The future is handed over as the return value, which the test expects to open an
            // async segment that stays open until the future is completed.
            InstrumentationCode.onMethodEnd(future, tracer);
            // The 30 ms sleep is what makes element 3 of the async list at least 30,000,000
            // nanoseconds.
            Thread.sleep(30);
            Method onException = futureCls.getMethod("onException", LOADER.loadClass(DRIVER + "Connection"),
                    Exception.class, long.class, int.class);
            onException.setAccessible(true);
            // Completing the future with an exception ends the async segment.
            return onException.invoke(future, null, new Exception("no server"), 0L, 0);
        });

        Map<?, ?> data = Reported.metricDataFor("/cql-call");
        assertTrue(named(data, "parent", "/cql-call").containsKey("Cassandra/select/users"));
        // Element 0 is asserted to equal 1, and element 3 must be at least the sleep time.
        List<?> async = (List<?>) named(data, "async", "/cql-call").get("Async/Cassandra/select/users");
        assertEquals(1L, async.get(0));
        assertTrue((Long) async.get(3) >= 30_000_000L);
        assertEquals("select * from users where id = ?", firstCallData(data).get("sql"));
    }

    private static void inTxn(String entryMethod, Callable<?> work) throws Exception {
        LOADER.loadClass("fixtures.OutboundCalls").getMethod(entryMethod, Callable.class).invoke(null, work);
    }

    /**
     * Walks txns, then kind such as parent or async, then named, then the transaction name.
     */
    private static Map<?, ?> named(Map<?, ?> data, String kind, String txnName) {
        Map<?, ?> txns = (Map<?, ?>) ((Map<?, ?>) data.get("txns")).get(kind);
        return (Map<?, ?>) ((Map<?, ?>) txns.get("named")).get(txnName);
    }

    /** Trace element: [duration, metric, sig, data, full, partial, children]. */
    private static Map<?, ?> firstCallData(Map<?, ?> data) {
        // Takes the full element (index 4) of the first trace, then the data (index 3) of its
        // first child (index 6).
        List<?> root = (List<?>) ((List<?>) ((List<?>) data.get("traces")).get(0)).get(4);
        return (Map<?, ?>) ((List<?>) ((List<?>) root.get(6)).get(0)).get(3);
    }
}
