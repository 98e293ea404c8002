/*
 * Sends the agent's data as JSON POSTs to the configured server URL. initDataSender runs
 * everything on one scheduled thread: /env once first, then a poll every 60 s that hands this
 * service to the Poller. The Poller calls the send methods, which build a body holding appName
 * plus their fields and go through post. post turns any failure into a warning and a null answer,
 * so the send methods return false. sendIdRequest instead returns the parsed map from /ids.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Posts JSON to the collector server. A failed call is logged as a warning and reported as false
 * or null; what its caller keeps goes again next cycle.
 */
public class DataSenderService {

    /**
     * Used as both the delay before the first poll and the period between polls.
     */
    private static final int POLL_INTERVAL_SECONDS = 60;

    private final Poller poller;
    private final AgentConfig agentConfig;
    /**
     * One instance per service, shared with whoever calls getIdMappingService.
     */
    private final IdMappingService idMappingService = new IdMappingService();

    public DataSenderService(Poller poller, AgentConfig agentConfig) {
        this.poller = poller;
        this.agentConfig = agentConfig;
    }

    /**
     * Sends the environment once, then polls every 60 s, all on one agent thread.
     */
    public void initDataSender() {
        // A single thread runs the /env task before the first poll, and polls never overlap.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new APMThreadFactory("Data Sender"));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject body = body();
                body.put("env", ServiceManager.INSTANCE.getEnvironmentService().getEnvironmentInfo());
                // The answer is ignored, and /env is never sent again, even when this call fails.
                post("/env", body);
            }
        });
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The catch keeps one failing poll from ending the schedule, because
                // scheduleAtFixedRate stops all later runs once a run throws.
                try {
                    poller.poll(DataSenderService.this);
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        }, POLL_INTERVAL_SECONDS, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public IdMappingService getIdMappingService() {
        return idMappingService;
    }

    public boolean sendAppServerData(String name, String version) {
        JSONObject body = body();
        body.put("name", name);
        body.put("version", version);
        // Any parsed answer counts as success. null means the call failed.
        return post("/appserver", body) != null;
    }

    public boolean sendJarData(List<List<String>> jars) {
        JSONObject body = body();
        body.put("jars", jars);
        return post("/jars", body) != null;
    }

    public boolean sendResourceData(String collectorName, Map<String, ?> values) {
        JSONObject body = body();
        body.put("name", collectorName);
        body.put("values", values);
        return post("/resources", body) != null;
    }

    public boolean sendMetrics(List<AppMetrics> appMetrics) {
        // The list itself is the body, with no appName wrapper.
        return post("/metrics", appMetrics) != null;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> sendIdRequest(String appName, List<String> keys) {
        JSONObject body = new JSONObject();
        body.put("appName", appName);
        body.put("keys", keys);
        // null when the call failed.
        return (Map<String, Object>) post("/ids", body);
    }

    private JSONObject body() {
        JSONObject body = new JSONObject();
        // The value is null when the config relies on auto naming.
        body.put("appName", agentConfig.getAppName());
        return body;
    }

    /**
     * Returns the parsed answer, or null when the call failed.
     */
    private Object post(String path, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(agentConfig.getServerUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the writer finishes the request body before the answer is read.
            try (Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                JSONValue.writeJSONString(body, out);
            }
            // HttpURLConnection throws here for an error status such as 404 or 500, so post
            // returns null.
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JSONValue.parseWithException(in);
            }
        } catch (Exception e) {
            // The warning names the path and the server URL, and the caller only sees null.
            Log.warn("Could not send " + path + " to " + agentConfig.getServerUrl() + ": " + e);
            return null;
        }
    }
}
