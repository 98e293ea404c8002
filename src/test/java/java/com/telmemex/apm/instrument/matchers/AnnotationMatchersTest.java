/*
 * Checks that the annotation matchers find the right instrumentation points, and that two
 * annotated fixtures report correctly when run. points reads the compiled bytes of a nested
 * fixtures.AnnFixtures class from the system class path, without going through LOADER. It passes
 * them to a matcher and renders the points it finds as a sorted string mapping each method to
 * name, priority and beginCall. run loads a fixture through LOADER and runs it; Reported then
 * finds the transaction it produced.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.RewritingClassLoader;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.txn.Reported;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnnotationMatchersTest {

    private static final ClassLoader LOADER = new RewritingClassLoader("fixtures.");

    /**
     * {method=name priority beginCall} of the points the matcher finds in fixtures.AnnFixtures$fixture.
     */
    private static String points(AnnotationMatcher matcher, String fixture) throws Exception {
        // A missing fixture makes getSystemResourceAsStream return null, so readAllBytes throws
        // and the test fails.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fixtures/AnnFixtures$" + fixture + ".class")) {
            // A TreeMap keeps the output sorted by method name; a second point for the same method
            // replaces the first.
            Map<String, String> found = new TreeMap<>();
            for (InstrumentationPoint point : matcher.checkAnnotationMatch(in.readAllBytes())) {
                found.put(point.methodName, point.name + " " + point.priority + " " + point.beginCall);
            }
            return found.toString();
        }
    }

    /**
     * The fixture must implement Runnable and have a no-argument constructor.
     */
    private static void run(String fixture) throws Exception {
        ((Runnable) LOADER.loadClass("fixtures.AnnFixtures$" + fixture).getDeclaredConstructor().newInstance()).run();
    }

    @Test
    public void servletMatcherNamesServiceMethodsByFirstUrlPattern() throws Exception {
        assertEquals("{doGet=/v 2 WITH_TXN_NAME, service=/v 2 WITH_TXN_NAME}", points(new ServletMatcher(), "ValueServlet"));
        // Only doPost is expected, named by /a, the first of its URL patterns.
        assertEquals("{doPost=/a 2 WITH_TXN_NAME}", points(new ServletMatcher(), "PatternsServlet"));
    }

    @Test
    public void jaxRsMatcherJoinsClassAndMethodPaths() throws Exception {
        // The class path /items is joined with each method's path, so del keeps /items and get
        // becomes /items/{id}.
        assertEquals("{del=/items 3 WITH_TXN_NAME, get=/items/{id} 3 WITH_TXN_NAME}", points(new JaxRSMatcher(), "Resource"));
    }

    @Test
    public void dsTxnMatcherNamesByValueElseSimpleClassAndMethod() throws Exception {
        // Method a takes its annotation value, checkout; b has none, so it is named Custom.b, the
        // simple class name plus the method name.
        assertEquals("{a=checkout 4 WITH_TXN_NAME, b=Custom.b 4 WITH_TXN_NAME}", points(new DSTxnMatcher(), "Custom"));
    }

    @Test
    public void dsSegmentMatcherNamesByValueElseSimpleClassAndMethod() throws Exception {
        assertEquals("{c=seg 0 WITH_SEGMENT_NAME, d=Custom.d 0 WITH_SEGMENT_NAME}", points(new DSSegmentMatcher(), "Custom"));
    }

    /** The @DSTransaction name outranks the JAX-RS method it calls; its @DSSegment is a Custom/ metric. */
    @Test
    public void dsTransactionReportsItsCustomSegment() throws Exception {
        run("Job");
        Map<?, ?> txns = (Map<?, ?>) Reported.metricDataFor("/annJob").get("txns");
        Map<?, ?> named = (Map<?, ?>) ((Map<?, ?>) txns.get("parent")).get("named");
        // The segment called inside the job must appear under the /annJob transaction as
        // Custom/annSeg.
        assertTrue(((Map<?, ?>) named.get("/annJob")).containsKey("Custom/annSeg"));
    }

    @Test
    public void exceptionMapperReportsTheHandledException() throws Exception {
        run("Failing");
        List<Object> classes = new ArrayList<>();
        for (Object err : (List<?>) Reported.metricDataFor("/annErr").get("errs")) {
            // A drip can carry errors from other transactions, so only those whose tx is /annErr
            // are kept; exactly one, Boom, is expected.
            if ("/annErr".equals(((Map<?, ?>) err).get("tx"))) {
                classes.add(((Map<?, ?>) err).get("cl"));
            }
        }
        assertEquals(List.of("fixtures.AnnFixtures$Boom"), classes);
    }
}
