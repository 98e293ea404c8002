/*
 * Measures the process's CPU use, in percent of all processors, between two polls. pollCycle takes
 * the CPU-time and wall-clock deltas, moves the baselines forward and stores the result, which
 * afterPollCycle posts under "cpu".
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.lang.management.ManagementFactory;
import java.util.Map;

import com.sun.management.OperatingSystemMXBean;

/**
 * Process CPU use in percent of all processors over the last cycle.
 */
public class CPUUsageDataCollector extends DataCollector {

    private final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    /**
     * The baselines are taken at construction, so the first cycle covers the time since this
     * object was created.
     */
    private long lastCpuTime = osBean.getProcessCpuTime();
    private long lastWallTime = System.nanoTime();
    private Map<String, ?> values;

    @Override
    protected void pollCycle() {
        long cpuTime = osBean.getProcessCpuTime();
        long wallTime = System.nanoTime();
        // Math.max guards against a zero wall delta. For example, 1.2e9 ns of CPU over 6e10 ns of
        // wall time on 2 processors gives 100 * 1.2e9 / 6e10 / 2 = 1.0.
        double percent = 100.0 * (cpuTime - lastCpuTime) / Math.max(1, wallTime - lastWallTime) / osBean.getAvailableProcessors();
        lastCpuTime = cpuTime;
        lastWallTime = wallTime;
        values = ImmutableMap.of("cpuPercent", percent);
    }

    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        return dataSenderService.sendResourceData("cpu", values);
    }
}
