/*
 * Loads a servlet fixture through RewritingClassLoader so the agent's transformers have rewritten
 * it, then calls its service method with proxy requests and reads what Reported recorded. The
 * checks cover the transaction stats, the scoped stats and the trace of a request, the app server
 * name, version and port, and errors: reported by cause, rethrown, or left out when ignored. Two
 * more tests check that IPMatcher finds points declared on superinterfaces and superclasses, and
 * that RetransformService retransforms only the loaded classes a point names.
 */
package java.com.chronon.apm.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.matchers.IPMatcher;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.txn.Reported;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebTransactionsTest {

    /**
     * Only classes under "fixtures." are rewritten; the servlet API types come from the system
     * loader, so the proxies and the fixture see the same interfaces.
     */
    private static final ClassLoader LOADER = new RewritingClassLoader("fixtures.");
    private static Object servlet;
    private static Method service;

    @BeforeClass
    public static void setUp() throws Exception {
        AgentConfig.INSTANCE = new AgentConfig("test", "http://localhost:1", "", 0, 0, 0, ImmutableSet.<String>of(), false);
        // The private environmentService field is replaced by reflection with a fresh
        // EnvironmentService, so the app server info taken from the request can be read back.
        Field environmentService = ServiceManager.class.getDeclaredField("environmentService");
        environmentService.setAccessible(true);
        environmentService.set(ServiceManager.INSTANCE, new EnvironmentService());
        Class<?> servletClass = LOADER.loadClass("fixtures.WebServletFixture");
        servlet = servletClass.getConstructor().newInstance();
        service = servletClass.getDeclaredMethod("service", LOADER.loadClass("javax.servlet.http.HttpServletRequest"),
                LOADER.loadClass("javax.servlet.http.HttpServletResponse"));
        // Made accessible because service may not be public.
        service.setAccessible(true);
    }

    /** Sends a request for uri through the rewritten servlet; returns what it threw, or null. */
    private static Throwable request(String uri) throws Exception {
        // The context answers getServerInfo from the first slot; -1 only fills the port slot,
        // which a context is never asked for.
        Object context = proxy("javax.servlet.ServletContext", "Jetty/9.4.1", -1);
        // Answers the URI, local port 8081, context path "/shop" and the context above.
        Object request = proxy("javax.servlet.http.HttpServletRequest", uri, 8081, "/shop", context);
        try {
            service.invoke(servlet, request, proxy("javax.servlet.http.HttpServletResponse"));
            return null;
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees exactly what service threw.
            return e.getCause();
        }
    }

    /** Answers getRequestURI / getServerInfo, getLocalPort, getContextPath, getServletContext from answers. */
    private static Object proxy(String type, Object... answers) throws ClassNotFoundException {
        // Answers by method name alone, so getRequestURI and getServerInfo share the first slot.
        // Any other method returns null.
        return Proxy.newProxyInstance(LOADER, new Class<?>[]{LOADER.loadClass(type)}, (p, method, args) -> {
            switch (method.getName()) {
                case "getRequestURI": case "getServerInfo": return answers[0];
                case "getLocalPort": return answers[1];
                case "getContextPath": return answers[2];
                case "getServletContext": return answers[3];
                default: return null;
            }
        });
    }

    @Test
    public void requestIsReportedAsTransactionNamedByUri() throws Exception {
        assertEquals(null, request("/shop/cart"));
        Map<?, ?> metricData = Reported.metricDataFor("/shop/cart");
        Map<?, ?> txns = (Map<?, ?>) metricData.get("txns");
        // After one request, the first entry of the unscoped stats for the name is 1.
        assertEquals(1L, ((List<?>) ((Map<?, ?>) txns.get("noParent")).get("/shop/cart")).get(0));
        // Scoped stats sit under parent.named, keyed first by transaction name and then by child
        // metric name.
        Map<?, ?> scoped = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) txns.get("parent")).get("named")).get("/shop/cart");
        assertTrue(scoped.containsKey("Servlet/fixtures.WebServletFixture"));
        // In the first trace, element 1 is the transaction name and element 4 is the root segment,
        // whose element 1 is its metric name.
        List<?> trace = (List<?>) ((List<?>) metricData.get("traces")).get(0);
        assertEquals("/shop/cart", trace.get(1));
        assertEquals("Servlet/fixtures.WebServletFixture", ((List<?>) trace.get(4)).get(1));

        EnvironmentService environment = ServiceManager.INSTANCE.getEnvironmentService();
        // "Jetty/9.4.1" from the context is split into name and version, and the port is set from
        // the request's local port.
        assertEquals("Jetty", environment.getEnvironmentInfo().getAppServerName());
        assertEquals("9.4.1", environment.getEnvironmentInfo().getAppServerVersion());
        assertTrue(environment.getEnvironmentInfo().portIsSet());
    }

    /**
     * The test fails if it runs longer than 20 seconds.
     */
    @Test(timeout = 20000)
    public void failureIsReportedUnwrappedAndRethrownUnlessIgnored() throws Exception {
        // The caller gets the ServletException, while the error recorded is its
        // IllegalStateException cause, with message "boom", a count of 1 and a non-empty stack.
        assertEquals("javax.servlet.ServletException", request("/shop/fail").getClass().getName());
        Map<?, ?> error = (Map<?, ?>) ((List<?>) Reported.metricDataFor("/shop/fail").get("errs")).get(0);
        assertEquals("java.lang.IllegalStateException", error.get("cl"));
        assertEquals("boom", error.get("ms"));
        assertEquals(1L, error.get("ct"));
        assertTrue(!((List<?>) error.get("stack")).isEmpty());
        // Only the recorded message matters here, so the thrown value is ignored.
        request("/shop/loop");
        assertEquals("loop", ((Map<?, ?>) ((List<?>) Reported.metricDataFor("/shop/loop").get("errs")).get(0)).get("ms"));

        // An ignored exception still reaches the caller but records no error, and element 4 of its
        // stats is 0.
        assertTrue(request("/shop/ignored") instanceof Reported.IgnoredException);
        Map<?, ?> metricData = Reported.metricDataFor("/shop/ignored");
        assertTrue(((List<?>) metricData.get("errs")).isEmpty());
        assertEquals(0L, ((List<?>) ((Map<?, ?>) ((Map<?, ?>) metricData.get("txns")).get("noParent")).get("/shop/ignored")).get(4));
    }

    @Test
    public void matcherWalksSuperclassesAndSuperInterfaces() throws Exception {
        Set<String> matched = new HashSet<>();
        try (InputStream in = ClassLoader.getSystemResourceAsStream("java/sql/CallableStatement.class")) {
            // CallableStatement declares no executeQuery itself; points on its superinterfaces
            // PreparedStatement and Statement still match.
            new IPMatcher(new IPCollection()).checkIPMatch(in.readAllBytes(), null).forEach(p -> matched.add(p.classPoint.className + '.' + p.methodName));
        }
        assertTrue(matched.contains("java/sql/PreparedStatement.executeQuery"));
        assertTrue(matched.contains("java/sql/Statement.executeQuery"));
        // With LOADER given to resolve supertypes, the fixture matches exactly one point, which is
        // declared on HttpServlet.
        Set<InstrumentationPoint> servletPoints = new IPMatcher(new IPCollection()).checkIPMatch(bytesOf("fixtures/WebServletFixture"), LOADER);
        assertEquals("javax/servlet/http/HttpServlet", servletPoints.iterator().next().classPoint.className);
        assertEquals(1, servletPoints.size());
    }

    private static byte[] bytesOf(String internalName) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void retransformsOnlyLoadedClassesThatAPointNames() {
        List<Class<?>> retransformed = new ArrayList<>();
        // The proxy reports two loaded classes, says every class is modifiable, and records the
        // first class of each retransform call.
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(null, new Class<?>[]{Instrumentation.class}, (p, method, args) -> {
            switch (method.getName()) {
                case "getAllLoadedClasses": return new Class<?>[]{String.class, java.net.HttpURLConnection.class};
                case "isModifiableClass": return true;
                case "retransformClasses": retransformed.add(((Class<?>[]) args[0])[0]); return null;
                default: return null;
            }
        });
        new RetransformService().init(inst);
        // HttpURLConnection is retransformed because a point names it; String is skipped.
        assertEquals(List.of(java.net.HttpURLConnection.class), retransformed);
    }
}
