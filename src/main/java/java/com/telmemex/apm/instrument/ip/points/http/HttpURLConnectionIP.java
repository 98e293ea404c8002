/*
 * Traces HttpURLConnection.getInputStream as an outbound REST call tagged with the connection's
 * host. It makes no tracer when a REST tracer is already current, so a nested call is counted
 * once.
 */
package java.com.chronon.apm.instrument.ip.points.http;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.RestMethodTracer;
import java.com.chronon.apm.txn.Transaction;
import java.net.HttpURLConnection;

/**
 * HttpURLConnection.getInputStream: an outbound call to the connection's host.
 */
public class HttpURLConnectionIP {

    public static class GetInputStreamTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            if (transaction.getCurrentMethodTracer() instanceof RestMethodTracer) {
                return null;
            }
            // Only the host is kept, since URL.getHost excludes the port and the path.
            return new RestMethodTracer(transaction, classMethodSig, ((HttpURLConnection) thisObj).getURL().getHost());
        }
    }
}
