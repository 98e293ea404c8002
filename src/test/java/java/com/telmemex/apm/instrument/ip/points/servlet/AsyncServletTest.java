/*
 * Checks that a servlet async request is reported only when its listener completes, and that agent
 * threads never start tracing. The first test opens a transaction on the current thread and hands
 * it to a DSServletAsyncListener. It ends the root trace, waits, then fires onError and onComplete
 * with an event built on a proxied AsyncContext. It expects the full duration, an SAsync/all
 * metric and the error's class in the report. The second test runs onMethodBegin on an
 * APMThreadFactory thread and expects null.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.instrument.InstrumentationCode;
import java.com.chronon.apm.instrument.RewritingClassLoader;
import java.com.chronon.apm.instrument.TracerFactoryTable;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.Reported;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AsyncServletTest {

    @Test
    public void asyncRequestIsReportedWhenItCompletesWithItsError() throws Exception {
        // Loading AsyncEvent and AsyncContext through this same loader gives the same Class
        // objects the listener's methods use, so getMethod("onError", eventClass) can find them.
        ClassLoader loader = new RewritingClassLoader("com.telmemex.apmapp.");
        Transaction transaction = TxnHolder.getTransaction();
        transaction.setName("/async", 1);
        MethodTracer root = new MethodTracer(transaction, "a/B:service:()V");
        transaction.startMethodTrace(root);
        // The listener is built while the root trace is still open; since the asserted duration is
        // at least 50 ms, ending the root trace must not yet report the transaction.
        Object listener = loader.loadClass("com.telmemex.apmapp.DSServletAsyncListener")
                .getConstructor(Transaction.class).newInstance(transaction);
        transaction.endMethodTrace(root, null);
        Thread.sleep(50);

        Class<?> eventClass = loader.loadClass("javax.servlet.AsyncEvent");
        Class<?> contextClass = loader.loadClass("javax.servlet.AsyncContext");
        // Every proxied method returns null, which is enough to build the event.
        Object context = Proxy.newProxyInstance(loader, new Class<?>[]{contextClass}, (p, method, args) -> null);
        Object event = eventClass.getConstructor(contextClass, Throwable.class).newInstance(context, new IllegalStateException("late"));
        // onError comes before onComplete; the IllegalStateException carried by the event is the
        // class later asserted in errs.
        listener.getClass().getMethod("onError", eventClass).invoke(listener, event);
        listener.getClass().getMethod("onComplete", eventClass).invoke(listener, event);

        Map<?, ?> metricData = Reported.metricDataFor("/async");
        Map<?, ?> txns = (Map<?, ?>) metricData.get("txns");
        // Element 1 of the noParent entry must cover the 50 ms sleep, which is 50,000,000
        // nanoseconds.
        assertTrue((Long) ((List<?>) ((Map<?, ?>) txns.get("noParent")).get("/async")).get(1) >= 50_000_000L);
        assertTrue(((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) txns.get("parent")).get("named")).get("/async")).containsKey("SAsync/all"));
        assertEquals("java.lang.IllegalStateException", ((Map<?, ?>) ((List<?>) metricData.get("errs")).get(0)).get("cl"));
    }

    @Test
    public void agentThreadsOpenNoTransaction() throws Exception {
        // The initial value is non-null, so a null after join proves that the call ran and
        // returned null.
        AtomicReference<Object> tracer = new AtomicReference<>("not run");
        Thread thread = new APMThreadFactory("test").newThread(() -> tracer.set(InstrumentationCode.onMethodBegin(
                null, TracerFactoryTable.HTTP_URL_CONNECTION, "a/B:getInputStream:()V", new Object[0])));
        thread.start();
        thread.join();
        assertNull(tracer.get());
    }
}
