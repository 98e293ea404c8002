/*
 * Starts web transaction tracing at HttpServlet.service. It names the transaction from the request
 * URI and sets the app name from the context path. Server info and the local port are recorded
 * until the environment service reports them set. It returns a metric tracer named after the
 * concrete servlet class.
 */
package java.com.chronon.apm.instrument.ip.points.servlet;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

import static java.com.chronon.apm.instrument.utils.InstrumentationHelper.invoke;

/**
 * HttpServlet.service(HttpServletRequest, HttpServletResponse): opens the web transaction. The
 * request is reached by reflection, since boot code cannot see the servlet API.
 */
public class HttpServletIP {

    public static class ServiceTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Object request = methodArgs[0];
            try {
                // The URI name uses priority 1, below the 2 to 4 that the annotation matchers
                // give, so their names take precedence.
                transaction.setName((String) invoke(request, "getRequestURI"), 1);
                transaction.setAppName((String) invoke(request, "getContextPath"));
                EnvironmentService environmentService = ServiceManager.INSTANCE.getEnvironmentService();
                // This is checked before reading, so the reflective server-info calls run only
                // until the info is first set.
                if (!environmentService.isServerInfoSet()) {
                    environmentService.setServerInfo((String) invoke(invoke(request, "getServletContext"), "getServerInfo"));
                    environmentService.setAppServerPort((Integer) invoke(request, "getLocalPort"));
                }
            } catch (ReflectiveOperationException e) {
                // A failed reflective call leaves whatever was set before it, and the call is
                // still traced.
                Log.warn("Could not read the servlet request", e);
            }
            // The runtime class is used, so a subclass gets its own metric, for example
            // "Servlet/a.b.CartServlet".
            return new MetricMethodTracer(transaction, classMethodSig, "Servlet/" + thisObj.getClass().getName());
        }
    }
}
