/*
 * Builds a Poller with five newly created JVM data collectors (CPU, memory, GC pause, thread count
 * and class count) and two more taken from ServiceManager.INSTANCE.
 */
package java.com.chronon.apm.poll;

import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.collectors.CPUUsageDataCollector;
import java.com.chronon.apm.collectors.ClassCountCollector;
import java.com.chronon.apm.collectors.GCPauseDataCollector;
import java.com.chronon.apm.collectors.MemoryDataCollector;
import java.com.chronon.apm.collectors.ThreadCountCollector;

public class PollerFactory {
    public static Poller createPoller() {
        Poller poller = new Poller();
        // The last two collectors come from the shared ServiceManager instead of being created
        // here, so every Poller built by this method gets the same instances.
        poller.addDataCollectors(
                new CPUUsageDataCollector(),
                new MemoryDataCollector(),
                new GCPauseDataCollector(),
                new ThreadCountCollector(),
                new ClassCountCollector(),
                ServiceManager.INSTANCE.getJarInfoCollectorService(),
                ServiceManager.INSTANCE.getEnvironmentService());
        return poller;
    }
}
