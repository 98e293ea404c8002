/*
 * Runs one poll cycle in a fixed order over the registered collectors and the transaction metrics.
 * Metrics are mapped to ids before they are sent, and the id request goes out after the send, so
 * ids learned in this cycle appear in the next cycle's metrics. afterPollCycle runs last, after
 * every collector's poll has run.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.connection.IdMappingService;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Poller {

    /**
     * Collectors are polled and finished in the order they were added.
     */
    private final List<DataCollector> dataCollectors = new ArrayList<>();

    public void addDataCollectors(DataCollector... collectors) {
        Collections.addAll(dataCollectors, collectors);
    }

    /**
     * One cycle: every collector's poll, then the transaction metrics with ids where known, then
     * the ids for the keys that had none, then every collector's afterPollCycle.
     */
    public void poll(DataSenderService sender) {
        for (DataCollector collector : dataCollectors) {
            collector.poll();
        }

        MetricCollection metricCollection = new MetricCollection();
        // Fills the new collection with the metrics gathered since the last cycle, one AppMetrics
        // per app.
        TxnStatsProcessService.INSTANCE.onDrip(metricCollection);
        IdMappingService idMappingService = sender.getIdMappingService();
        for (AppMetrics appMetrics : metricCollection.appMetrics) {
            // Must run before sendMetrics so that keys with a known id are sent as ids.
            appMetrics.createIdMap(idMappingService);
        }
        sender.sendMetrics(metricCollection.appMetrics);
        // Runs after the send, so ids returned now are used only by later cycles.
        idMappingService.requestIds(sender);

        for (DataCollector collector : dataCollectors) {
            collector.afterPollCycle(sender);
        }
    }
}
