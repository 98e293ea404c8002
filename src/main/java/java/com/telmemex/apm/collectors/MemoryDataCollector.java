/*
 * Reads heap and non-heap memory usage in pollCycle and posts bytes used and committed under
 * "memory" in afterPollCycle.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;

/**
 * Heap and non-heap bytes used and committed.
 */
public class MemoryDataCollector extends DataCollector {

    private Map<String, ?> values;

    @Override
    protected void pollCycle() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();
        // Current byte counts, not changes since the last cycle.
        values = ImmutableMap.of("heapUsed", heap.getUsed(), "heapCommitted", heap.getCommitted(),
                "nonHeapUsed", nonHeap.getUsed(), "nonHeapCommitted", nonHeap.getCommitted());
    }

    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        return dataSenderService.sendResourceData("memory", values);
    }
}
