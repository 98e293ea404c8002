/*
 * Reads the live and daemon thread counts in pollCycle and posts them under "threads" in
 * afterPollCycle.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;

/**
 * Live and daemon thread counts.
 */
public class ThreadCountCollector extends DataCollector {

    private Map<String, ?> values;

    @Override
    protected void pollCycle() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // The daemon count is part of the live count, not added to it.
        values = ImmutableMap.of("live", threadBean.getThreadCount(), "daemon", threadBean.getDaemonThreadCount());
    }

    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        return dataSenderService.sendResourceData("threads", values);
    }
}
