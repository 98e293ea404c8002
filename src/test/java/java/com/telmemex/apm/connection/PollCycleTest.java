/*
 * Runs whole poll cycles against a small HTTP collector on a loopback port. The collector records
 * every post's path and JSON body and answers /ids with numbers it assigns. The first test checks
 * that one cycle sends resources, jars, metrics and app server info, and that jars and the app
 * server are sent only once. The second checks that keys answered by /ids appear as ids in the
 * next cycle's metrics. The third checks that the GC collector reports only collections since the
 * previous cycle.
 */
package java.com.chronon.apm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.EnvironmentService;
import java.com.chronon.apm.collectors.CPUUsageDataCollector;
import java.com.chronon.apm.collectors.ClassCountCollector;
import java.com.chronon.apm.collectors.GCPauseDataCollector;
import java.com.chronon.apm.collectors.MemoryDataCollector;
import java.com.chronon.apm.collectors.ThreadCountCollector;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.jarinfo.JarInfoCollectorService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Reported;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;
import java.io.File;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PollCycleTest {

    /** What the collector received: path and parsed body, in order. */
    private final List<Object[]> posts = new ArrayList<>();
    /**
     * Ids the fake collector has handed out; each new key gets the map size plus one, so the first
     * two keys asked for get 1 and 2.
     */
    private final Map<String, Long> ids = new HashMap<>();

    /** A collector on a local port (jdk.httpserver is not visible to boot classes): records each post, answers /ids. */
    private DataSenderService sender(Poller poller) throws Exception {
        // Port 0 picks a free port, and binding to loopback keeps the collector local.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // The request line has the form "POST /ids HTTP/1.1", so the second token is
                    // the path.
                    String path = in.readLine().split(" ")[1];
                    int length = 0;
                    // Reads headers up to the blank line. The length header is matched
                    // case-insensitively, and substring(15) skips the 15 characters of
                    // "content-length:".
                    for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                        if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                    }
                    char[] chars = new char[length];
                    // Loops because a single read may return fewer characters than asked for.
                    for (int read = 0; read < length; ) read += in.read(chars, read, length - read);
                    Object body = JSONValue.parse(new String(chars));
                    posts.add(new Object[]{path, body});
                    Map<String, Long> answer = new HashMap<>();
                    if (path.equals("/ids")) {
                        for (Object key : (List<?>) ((Map<?, ?>) body).get("keys")) {
                            // A key asked for again keeps its first id; a new key gets the next
                            // number.
                            answer.put((String) key, ids.computeIfAbsent((String) key, k -> ids.size() + 1L));
                        }
                    }
                    // Every post gets a JSON object in reply, "{}" for paths other than /ids.
                    byte[] bytes = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // Connection: close, together with closing the socket at the end of the try,
                    // makes each connection carry exactly one exchange.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(bytes);
                } catch (Exception e) {
                    // Any failure ends the loop; the thread is a daemon, so it never keeps the JVM
                    // running.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        Reported.start();
        AgentConfig config = new AgentConfig("test", "http://localhost:" + server.getLocalPort(), "", 0, 0, 0, ImmutableSet.<String>of(), false);
        // Sets the shared config as well as passing it to the sender.
        AgentConfig.INSTANCE = config;
        return new DataSenderService(poller, config);
    }

    /**
     * Returns the bodies posted to one path, in the order they arrived.
     */
    private List<Object> bodies(String path) {
        List<Object> bodies = new ArrayList<>();
        for (Object[] post : posts) {
            if (post[0].equals(path)) bodies.add(post[1]);
        }
        return bodies;
    }

    private static void reportTransaction(String name) throws InterruptedException {
        Transaction transaction = TxnHolder.getTransaction();
        transaction.setName(name, 1);
        // The root tracer's metric "Servlet/B" under the name "/withId" gives the scoped key
        // "/withId|Servlet/B" used in the id test.
        MetricMethodTracer root = new MetricMethodTracer(transaction, "a/B:m:()V", "Servlet/B");
        transaction.startMethodTrace(root);
        transaction.endMethodTrace(root, null);
        Thread.sleep(300); // the consumer thread takes it
    }

    @Test
    public void cycleSendsResourcesJarsMetricsAndAppServer() throws Exception {
        Poller poller = new Poller();
        DataSenderService sender = sender(poller);
        JarInfoCollectorService jars = new JarInfoCollectorService();
        EnvironmentService environment = new EnvironmentService();
        poller.addDataCollectors(new CPUUsageDataCollector(), new MemoryDataCollector(), new GCPauseDataCollector(),
                new ThreadCountCollector(), new ClassCountCollector(), jars, environment);
        // Finds the servlet API jar through the CodeSource of a class loaded without initializing
        // it.
        File jar = new File(Class.forName("javax.servlet.Servlet", false, ClassLoader.getSystemClassLoader())
                .getProtectionDomain().getCodeSource().getLocation().toURI());
        jars.addJar(jar);
        // The second add is a duplicate, so the /jars body holds a single pair.
        jars.addJar(jar);
        // Server info is "name/version"; the /appserver body carries the name "jetty".
        environment.setServerInfo("jetty/9.4.57");
        reportTransaction("/poll");

        poller.poll(sender);
        List<String> resources = new ArrayList<>();
        for (Object body : bodies("/resources")) {
            resources.add(((Map<?, ?>) body).get("name") + "=" + ((Map<?, ?>) body).get("values"));
        }
        // One /resources post per resource collector, five in all. The fourth comes from
        // ThreadCountCollector, the fourth collector added, and must report at least one live
        // thread.
        assertEquals(5, resources.size());
        assertTrue(resources.toString(), resources.get(3).matches("threads=\\{.*\"live\":[1-9].*"));
        // Each pair is the jar's file name and its manifest's Implementation-Version.
        assertEquals("[[\"javax.servlet-api-3.1.0.jar\",\"3.1.0\"]]", ((Map<?, ?>) bodies("/jars").get(0)).get("jars").toString());
        assertTrue(bodies("/metrics").get(0).toString().contains("/poll"));
        assertEquals("jetty", ((Map<?, ?>) bodies("/appserver").get(0)).get("name"));

        poller.poll(sender);
        // The second cycle sends no jars because the first successful send cleared them, and no
        // new app server post either.
        assertTrue("jars and app server are sent once", bodies("/jars").size() == 1 && bodies("/appserver").size() == 1);
    }

    @Test
    public void nextMetricsCarryIdsInPlaceOfNames() throws Exception {
        Poller poller = new Poller();
        DataSenderService sender = sender(poller);
        reportTransaction("/withId");
        poller.poll(sender);
        // In the first cycle no ids are known yet, so the transaction name is among the keys asked
        // for after the metrics were sent.
        assertTrue(((List<?>) ((Map<?, ?>) bodies("/ids").get(0)).get("keys")).contains("/withId"));

        reportTransaction("/withId");
        poller.poll(sender);
        // Takes the second /metrics body, which is a list of per-app entries, and reads the first
        // entry's metricData.txns.
        Map<?, ?> txns = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) ((List<?>) bodies("/metrics").get(1)).get(0)).get("metricData")).get("txns");
        Map<?, ?> stats = (Map<?, ?>) txns.get("noParent");
        // The name is replaced by its id, as a string, in the unscoped stats.
        assertFalse(stats.containsKey("/withId"));
        assertTrue(txns.toString(), stats.containsKey(ids.get("/withId").toString()));
        // Scoped stats are keyed under parent.id by the id of the joined "/withId|Servlet/B" key.
        assertTrue(txns.toString(), ((Map<?, ?>) ((Map<?, ?>) txns.get("parent")).get("id")).containsKey(ids.get("/withId|Servlet/B").toString()));
    }

    @Test
    public void gcCollectorSendsCollectionsSinceLastCycle() throws Exception {
        GCPauseDataCollector collector = new GCPauseDataCollector();
        Poller poller = new Poller();
        poller.addDataCollectors(collector);
        DataSenderService sender = sender(poller);
        // Collecting before the baseline leaves the first cycle's delta to absorb everything up to
        // that point.
        System.gc();
        long before = collections();
        poller.poll(sender);
        System.gc();
        poller.poll(sender);
        long sinceFirstCycle = 0;
        // The second /resources post belongs to the second cycle; this sums "collections" over
        // every collector it lists.
        for (Object gc : ((Map<?, ?>) ((Map<?, ?>) bodies("/resources").get(1)).get("values")).values()) {
            sinceFirstCycle += (Long) ((Map<?, ?>) gc).get("collections");
        }
        // At least one collection must be reported. The upper bound is every collection since the
        // baseline, which also covers the ones the first cycle already counted.
        assertTrue(sinceFirstCycle >= 1 && sinceFirstCycle <= collections() - before);
    }

    private static long collections() {
        long count = 0;
        // Total collection count summed across every garbage collector bean.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += gc.getCollectionCount();
        }
        return count;
    }
}
