/*
 * Reads the count of currently loaded classes in pollCycle and posts it under "classes" in
 * afterPollCycle.
 */
package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.lang.management.ManagementFactory;
import java.util.Map;

/**
 * The number of classes loaded now.
 */
public class ClassCountCollector extends DataCollector {

    private Map<String, ?> values;

    @Override
    protected void pollCycle() {
        // The current count, not a change since the last cycle.
        values = ImmutableMap.of("loaded", ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
    }

    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        return dataSenderService.sendResourceData("classes", values);
    }
}
