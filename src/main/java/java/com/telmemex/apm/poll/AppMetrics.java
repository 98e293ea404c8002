/*
 * Holds one application's transaction stats and traces, and writes them as a JSON object with the
 * app name and a metricData map of txns, traces and errs.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.TxnStatsCollection;
import java.com.chronon.apm.txn.TxnTrace;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class AppMetrics implements JSONStreamAware {
    private final String appName;

    private TxnStatsCollection txnStats;
    private List<TxnTrace> traces;

    public AppMetrics(String appName) {
        this.appName = appName;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // Guava's ImmutableMap rejects null values, so setTxnStats and setTraces must both have
        // been called with non-null values before writing. The errs entry is drawn from the same
        // stats collection.
        Map<String, Object> metricData = ImmutableMap.of(
                "txns", txnStats,
                "traces", traces,
                "errs", txnStats.getExceptionList()
        );
        Map jsonMap = ImmutableMap.of("appName", appName, "metricData", metricData);
        JSONValue.writeJSONString(jsonMap, out);
    }

    public void setTxnStats(TxnStatsCollection txnStats) {
        this.txnStats = txnStats;
    }

    public void setTraces(List<TxnTrace> traces) {
        this.traces = traces;
    }

    /**
     * Delegates to the stats collection, so setTxnStats must have run first.
     */
    void createIdMap(IdMappingService mappingService) {
        txnStats.createIdMap(mappingService);
    }
}
