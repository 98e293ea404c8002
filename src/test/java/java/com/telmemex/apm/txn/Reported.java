package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.poll.MetricCollection;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Test helper: starts the transaction consumer once (app "test", IgnoredException ignored) and
 * drips it as the Poller does, until a transaction of the given name has been reported.
 */
public class Reported {

    public static final String IGNORED = "java.com.chronon.apm.txn.Reported$IgnoredException";

    private static boolean started;

    public static class IgnoredException extends RuntimeException {
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            TxnStatsProcessService.init(new AgentConfig("test", "http://localhost:1", "", 0, 0, 0,
                    ImmutableSet.of(IGNORED), false));
        }
    }

    /**
     * The metricData of the drip that reported txnName, as the collector receives it.
     */
    public static Map<?, ?> metricDataFor(String txnName) throws IOException, InterruptedException {
        start();
        for (int i = 0; i < 250; i++) {
            MetricCollection metricCollection = new MetricCollection();
            TxnStatsProcessService.INSTANCE.onDrip(metricCollection);
            for (AppMetrics appMetrics : metricCollection.appMetrics) {
                StringWriter json = new StringWriter();
                appMetrics.writeJSONString(json);
                Map<?, ?> metricData = (Map<?, ?>) ((JSONObject) JSONValue.parse(json.toString())).get("metricData");
                if (((Map<?, ?>) ((Map<?, ?>) metricData.get("txns")).get("noParent")).containsKey(txnName)) {
                    return metricData;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not reported: " + txnName);
    }
}
