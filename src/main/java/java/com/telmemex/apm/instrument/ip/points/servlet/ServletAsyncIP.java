package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

/**
 * ServletRequest.startAsync: registers a DSServletAsyncListener on the AsyncContext it returns,
 * so the transaction is reported when the async part completes.
 */
public class ServletAsyncIP {

    private static final String LISTENER_CLASS = "com.telmemex.apmapp.DSServletAsyncListener";

    public static class StartAsyncTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(final Transaction transaction, String classMethodSig, final Object thisObj, Object[] methodArgs) {
            return new MethodTracer(transaction, classMethodSig) {
                @Override
                protected void finish(Object returnValue) {
                    super.finish(returnValue);
                    if (returnValue instanceof DSAsyncContext && transaction.servletAsyncListener == null) {
                        try {
                            // The listener implements javax.servlet.AsyncListener, so it is loaded
                            // by the request's loader, which sees the servlet API.
                            Object listener = Class.forName(LISTENER_CLASS, true, thisObj.getClass().getClassLoader())
                                    .getConstructor(Transaction.class).newInstance(transaction);
                            ((DSAsyncContext) returnValue).addListener(listener);
                        } catch (ReflectiveOperationException e) {
                            Log.warn("Could not add the async listener", e);
                        }
                    }
                }
            };
        }
    }

    /**
     * Times the async part of a request, from the end of service() until the AsyncContext completes.
     */
    public static class ServletAsyncTracer extends MetricMethodTracer {

        public ServletAsyncTracer(Transaction transaction, String classMethodSig, String metricName) {
            super(transaction, classMethodSig, metricName);
        }

        public void finishTracing() {
            finish(null);
            transaction.onServletAsyncFinish();
        }
    }
}
