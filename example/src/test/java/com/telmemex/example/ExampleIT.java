/*
 * Launches the collector jar on a free port and waits until it accepts connections. It then copies
 * the agent's jars into a temporary folder with a config, starts the example jar under that agent,
 * and calls each endpoint once. It waits for the first /metrics line in the collector's output,
 * parses that line's metricData, and waits for /appserver before stopping the app. Every test runs
 * after this setup and reads the shared static state: the two output files and metricData. Only
 * invalidConfigStartsNothingAndTheAppRuns starts its own app.
 */
package com.telmemex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs what the README runs: the collector stand-in, then the example under the agent; calls
 * every endpoint and checks what reaches the collector in the first 60 s cycle.
 */
public class ExampleIT {

    /**
     * Each endpoint is requested once, in this order. "api/items/bad" gets a 400, and hello is
     * also reached a second time through outbound.
     */
    private static final String[] ENDPOINTS = {"hello", "sql", "slow", "fail", "async", "executor", "outbound",
            "annotated", "api/items/1", "api/items/bad", "restx", "custom"};
    /**
     * The collector's combined stdout and stderr, one line per request it receives.
     */
    private static Path collectorOut;
    private static Path appOut;
    private static Process collector;
    /**
     * metricData from the first /metrics post, which the txns, scoped and errors helpers read.
     */
    private static Map<?, ?> metricData;

    @BeforeClass
    public static void runExample() throws Exception {
        int collectorPort = freePort();
        collectorOut = Files.createTempFile("collector", ".out");
        // The path is relative to the example module's working directory.
        collector = start(collectorOut, "-jar", "../stubs/target/collector-stub.jar", String.valueOf(collectorPort));
        // The agent posts /env only once, when it starts, so the collector must already be
        // accepting connections.
        awaitListening(collectorPort);
        // The config sets no appName. It is still valid, because ConfigFileReader accepts a
        // missing appName when enableAppAutoName is true.
        Path agentDir = agentCopy("serverUrl=http://localhost:" + collectorPort + "\nenableAppAutoName=true\n");
        appOut = agentDir.resolve("app.out");
        int appPort = freePort();
        // app.out sits in the agent folder, beside the logs folder that
        // agentStartsAndSendsEnvironment lists.
        Process app = start(appOut, "-javaagent:" + agentDir.resolve("apm-agent.jar"), "-jar", "target/example.jar", String.valueOf(appPort));
        waitFor(appOut, "Example on port", 30);
        for (String endpoint : ENDPOINTS) {
            get(appPort, endpoint);
        }
        // The 90 s limit covers the first 60 s poll. substring(9) skips the 9 characters of
        // "/metrics ", and the JSON that remains is a list whose first element carries metricData.
        String metricsLine = waitFor(collectorOut, "/metrics ", 90);
        metricData = (Map<?, ?>) ((Map<?, ?>) ((List<?>) JSONValue.parse(metricsLine.substring(9))).get(0)).get("metricData");
        waitFor(collectorOut, "/appserver ", 10);
        // The app is stopped before any test runs, so shutdownHookStopsTheConsumer can read its
        // shutdown line in appOut.
        app.destroy();
        app.waitFor();
    }

    @AfterClass
    public static void stopCollector() {
        collector.destroy();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, which frees the
        // port for a child process.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The agent sends /env once, at its start: the collector must be up by then. */
    private static void awaitListening(int port) throws Exception {
        // Tries up to 100 times, 100 ms apart, for about 10 s. After that it returns quietly, and
        // a later waitFor reports the failure.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    private static Process start(Path out, String... args) throws IOException {
        // Uses the java of the JVM that runs the test.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(args));
        // stderr is merged into out, so waitFor sees log lines as well.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** The agent's two jars in a folder of their own, beside the given config.properties. */
    private static Path agentCopy(String config) throws IOException {
        // Each call gets a fresh temporary folder, so the two apps' app.out files and logs never
        // mix.
        Path dir = Files.createTempDirectory("agent");
        for (String jar : new String[]{"apm-agent.jar", "apm-agent-boot.jar"}) {
            Files.copy(Path.of("../agent/target", jar), dir.resolve(jar), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(dir.resolve("config.properties"), config);
        return dir;
    }

    /** The first whole line of out that starts with (or, failing that, contains) text. */
    private static String waitFor(Path out, String text, int seconds) throws Exception {
        // Polls every 100 ms, which gives seconds * 10 tries.
        for (int i = 0; i < seconds * 10; i++) {
            String written = new String(Files.readAllBytes(out));
            // Matches only up to the last newline, so a line still being written is never
            // returned. If there is no newline yet, lastIndexOf gives -1, the substring is empty,
            // and nothing matches.
            for (String line : written.substring(0, written.lastIndexOf('\n') + 1).split("\n")) {
                if (line.startsWith(text) || line.contains(text)) return line;
            }
            Thread.sleep(100);
        }
        // The error message carries the whole file, so a failing test shows what the process did
        // write.
        throw new AssertionError(text + " not in " + out + ":\n" + Files.readString(out));
    }

    private static int get(int port, String endpoint) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/example/" + endpoint).openConnection();
        // getResponseCode sends the request and returns its status, for example 400 for items/bad.
        // The body is never read.
        return connection.getResponseCode();
    }

    private static Map<?, ?> txns(String kind) {
        // kind selects a group in metricData.txns, for example "noParent", "parent" or "async".
        return (Map<?, ?>) ((Map<?, ?>) metricData.get("txns")).get(kind);
    }

    private static Map<?, ?> scoped(String kind, String txn) {
        // The entry for txn in the kind's "named" map, keyed by metric name such as
        // "SQL/select/item".
        return (Map<?, ?>) ((Map<?, ?>) txns(kind).get("named")).get(txn);
    }

    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (Object err : (List<?>) metricData.get("errs")) {
            // Each error becomes "tx cl", for example "/example/fail
            // java.lang.IllegalStateException".
            errors.add(((Map<?, ?>) err).get("tx") + " " + ((Map<?, ?>) err).get("cl"));
        }
        return errors;
    }

    @Test
    public void agentStartsAndSendsEnvironment() throws Exception {
        // One second is enough, because the app started and stopped during setup.
        String started = waitFor(appOut, "INFO   - starting ", 1);
        assertTrue(started.endsWith("version 1.0-SNAPSHOT"));
        try (Stream<Path> logs = Files.list(appOut.resolveSibling("logs"))) {
            // The first file in the logs folder must contain the same start message, from INFO
            // onward.
            assertTrue(Files.readString(logs.findFirst().get()).contains(started.substring(started.indexOf("INFO"))));
        }
        // substring(5) skips "/env ". Each listed key must be present with a non-null value.
        Map<?, ?> env = (Map<?, ?>) ((Map<?, ?>) JSONValue.parse(waitFor(collectorOut, "/env ", 1).substring(5))).get("env");
        for (String key : new String[]{"pid", "host", "javaVersion", "heapMaxBytes", "appServer", "agentVersion"}) {
            assertTrue(key, env.get(key) != null);
        }
    }

    @Test
    public void invalidConfigStartsNothingAndTheAppRuns() throws Exception {
        // This config has no serverUrl, so ConfigFileReader returns null.
        Path agentDir = agentCopy("appName=example\ntraceThreshold=1000\n");
        int port = freePort();
        Process app = start(agentDir.resolve("app.out"), "-javaagent:" + agentDir.resolve("apm-agent.jar"), "-jar", "target/example.jar", String.valueOf(port));
        try {
            waitFor(agentDir.resolve("app.out"), "Example on port", 30);
            assertEquals(200, get(port, "hello"));
            waitFor(agentDir.resolve("app.out"), "serverUrl missing", 1);
            waitFor(agentDir.resolve("app.out"), "Couldn't create valid configuration", 1);
        } finally {
            app.destroy();
            app.waitFor();
        }
        // No "Shutting down" line appears, which shows that nothing was started.
        assertTrue(!Files.readString(agentDir.resolve("app.out")).contains("Shutting down"));
    }

    @Test
    public void cycleSendsResourcesJarsAndAppServer() throws Exception {
        for (String name : new String[]{"cpu", "memory", "gc", "threads", "classes"}) {
            // The first cycle must post one /resources line for each collector name.
            waitFor(collectorOut, "\"name\":\"" + name + "\"", 1);
        }
        assertTrue(waitFor(collectorOut, "/jars ", 1).contains("[\"example.jar\","));
        assertTrue(waitFor(collectorOut, "/appserver ", 1).contains("\"name\":\"jetty\""));
    }

    @Test
    public void shutdownHookStopsTheConsumer() throws Exception {
        waitFor(appOut, "Shutting down", 1);
    }

    @Test
    public void requestsAreTransactionsOfTheAppNamedByContextPath() {
        // The test reads index 0 as the call count.
        assertEquals("called once, and once by /outbound", 2L, ((List<?>) txns("noParent").get("/example/hello")).get(0));
        assertTrue(scoped("parent", "/example/hello").containsKey("Servlet/com.telmemex.example.Main$Hello"));
        // In the first trace, index 1 holds the transaction name and index 2 the duration in
        // nanoseconds.
        List<?> trace = (List<?>) ((List<?>) metricData.get("traces")).get(0);
        assertEquals("/example/slow", trace.get(1));
        assertTrue((Long) trace.get(2) >= 1_500_000_000L);
    }

    @Test
    public void errorsAreReportedWithTheirTransaction() {
        assertTrue(errors().toString(), errors().contains("/example/fail java.lang.IllegalStateException"));
        // The Jersey error is filed under its path template, not under the requested URL.
        assertTrue(errors().toString(), errors().contains("/items/{id} com.telmemex.example.Main$BadIdException"));
        // Index 4 is read as the error count, which is 1 for the single /fail call.
        assertEquals(1L, ((List<?>) txns("noParent").get("/example/fail")).get(4));
    }

    @Test
    public void sqlIsScopedUnderItsTransaction() {
        // Two selects per /sql request: the listing and nameOf(1).
        assertEquals(2L, ((List<?>) scoped("parent", "/example/sql").get("SQL/select/item")).get(0));
    }

    @Test
    public void asyncWorkIsPartOfItsTransaction() {
        assertTrue(scoped("parent", "/example/async").containsKey("SAsync/all"));
        // Index 1 is read as the duration in nanoseconds, which is at least the thread's 100 ms
        // sleep.
        assertTrue((Long) ((List<?>) txns("noParent").get("/example/async")).get(1) >= 100_000_000L);
        assertTrue(scoped("async", "/example/executor").containsKey("Async/SQL/select/item"));
    }

    @Test
    public void annotationsNameTransactionsAndSegments() {
        for (String name : new String[]{"/annotated", "/restx/hello", "/CustomTxn"}) {
            assertEquals(name, 1L, ((List<?>) txns("noParent").get(name)).get(0));
        }
        // items/1 and items/bad share the template, so together they count 2.
        assertEquals(2L, ((List<?>) txns("noParent").get("/items/{id}")).get(0));
        assertTrue(scoped("parent", "/CustomTxn").containsKey("Custom/work"));
    }

    @Test
    public void outboundCallIsExternalToItsHost() {
        // The outbound call to localhost is counted once under /example/outbound.
        assertEquals(1L, ((List<?>) scoped("parent", "/example/outbound").get("External/localhost")).get(0));
    }
}
