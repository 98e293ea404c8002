/*
 * Reports, for each garbage collector, the collections and milliseconds added since the previous
 * poll. It keeps the last totals per collector name and posts the deltas under "gc".
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Per garbage collector: the collections and milliseconds spent in them since the last cycle.
 */
public class GCPauseDataCollector extends DataCollector {

    /**
     * Collector name mapped to its last {count, time} pair.
     */
    private final Map<String, long[]> lastTotals = new HashMap<>();
    private Map<String, Object> values;

    @Override
    protected void pollCycle() {
        values = new HashMap<>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long[] totals = {gc.getCollectionCount(), gc.getCollectionTime()};
            // A collector seen for the first time starts from zeros, so its first delta is its
            // total since JVM start.
            long[] last = lastTotals.getOrDefault(gc.getName(), new long[2]);
            // For example, a count that went from 10 to 12 and a time that went from 40 to 55
            // report collections=2 and ms=15.
            values.put(gc.getName(), ImmutableMap.of("collections", totals[0] - last[0], "ms", totals[1] - last[1]));
            lastTotals.put(gc.getName(), totals);
        }
    }

    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        return dataSenderService.sendResourceData("gc", values);
    }
}
