package java.com.chronon.apm.txn;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.com.chronon.apm.poll.AppMetrics;
import java.com.chronon.apm.poll.MetricCollection;
import java.com.chronon.apm.utils.APMThreadFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Serializes transactions and processes them.
 * This is one singleton instance of the service but
 * there can be many producers (but only one consumer).
 *
 */
public class TxnStatsProcessService implements Runnable {

    public static final TxnStatsProcessService INSTANCE = new TxnStatsProcessService();

    /**
     * Volatile so shutDown sees the executor created by init on another thread.
     */
    private static volatile ExecutorService executorService;
    private static Set<String> excludedExceptions;

    /**
     * Matched by identity in run(), so no queued transaction can be taken for it.
     */
    private final Object POISON_PILL = new Object();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private Map<String, PerAppStats> appToTxnStats;
    private boolean isMultiApp;
    private String defaultAppName;

    public static void init(AgentConfig agentConfig) {
        Set<String> ignoredExceptions = agentConfig.getIgnoredExceptions();
        if (ignoredExceptions == null) {
            excludedExceptions = ImmutableSet.of();
        } else {
            excludedExceptions = ImmutableSet.copyOf(ignoredExceptions);
        }

        // Same monitor as consume and onDrip, so the consumer sees these fields once they are set.
        synchronized (INSTANCE) {
            INSTANCE.defaultAppName = agentConfig.getAppName();
            INSTANCE.isMultiApp = agentConfig.isEnableAppAutoName();
            INSTANCE.initAppStatsMap();
        }
        // A single thread means a single consumer. onDrip is the only other user of the
        // collections, and it holds the same monitor.
        executorService = Executors.newSingleThreadExecutor(new APMThreadFactory("Txn Data Processor"));
        executorService.submit(INSTANCE);
    }

    public static void shutDown() {
        INSTANCE.terminate();
        // The pill is queued behind pending transactions, so those are consumed first. The wait
        // lasts at most 4 seconds.
        executorService.shutdown();
        try {
            executorService.awaitTermination(4, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
    }

    private TxnStatsProcessService() {
    }

    /**
     * the executor runs this until the poison pill is taken from the queue.
     */
    @Override
    public void run() {
        try {
            while (true) {
                Object object = queue.take();
                if (object == POISON_PILL) {
                    return;
                }
                consume((Transaction) object);
            }
        } catch (InterruptedException ignore) {
            // ignore items remaining in the queue and exit
        }
    }

    /*
     * This runs in the worker thread and owns the Txn Stats Collection until the next drip
     */
    private synchronized void consume(Transaction transaction) {

        // In multi-app mode each transaction names its own app. A null name drops the transaction.
        String appName = isMultiApp ? transaction.appName : defaultAppName;
        if (appName == null) {
            return;
        }

        PerAppStats appStats = appToTxnStats.get(appName);
        if (appStats == null) {
            appStats = newAppStatsServices(appName);
            appToTxnStats.put(appName, appStats);
        }
        appStats.txnStatsCollection.processTxn(transaction);
        appStats.tracingService.processTxn(transaction);
    }

    /*
     * This  runs in the drip thread and releases/gathers the Txn Stats Collection.
     */
    public synchronized void onDrip(MetricCollection metricCollection) {
        // Current collections are handed to the metrics and then replaced. The map and its app
        // keys persist across drips.
        Map<String, PerAppStats> oldMap = appToTxnStats;

        for (Map.Entry<String, PerAppStats> entry : oldMap.entrySet()) {
            AppMetrics appMetrics = new AppMetrics(entry.getKey());
            appMetrics.setTxnStats(entry.getValue().txnStatsCollection);
            appMetrics.setTraces(entry.getValue().tracingService.drip());
            metricCollection.appMetrics.add(appMetrics);
        }

        initAppStatsMap();
    }

    private static class PerAppStats {
        /**
         * Not final because every drip puts a fresh collection here.
         */
        public TxnStatsCollection txnStatsCollection;
        public final TracingService tracingService;

        public PerAppStats(TxnStatsCollection txnStatsCollection, TracingService tracingService) {
            this.txnStatsCollection = txnStatsCollection;
            this.tracingService = tracingService;
        }
    }

    /**
     * We have to keep the mapping from appName -> serviceName consistent.
     * This creates and initialized the mapping.
     */
    private void initAppStatsMap() {
        // The first call builds the map. Later calls keep the keys and TracingService and replace
        // only the collections.
        if (appToTxnStats == null) {
            appToTxnStats = new HashMap<>();
            if (!isMultiApp) {
                // in this agent config make sure the default app name has currently
                // a PerAppStats mapped to it.
                appToTxnStats.put(defaultAppName, newAppStatsServices(defaultAppName));
            }
        } else {
            // we are in the drip thread - we cannot modify the authoritative appToTxnStats Map.
            // but we can update PerAppStats Txn statistics objects
            for (Map.Entry<String, PerAppStats> entry : appToTxnStats.entrySet()) {
                PerAppStats value = entry.getValue();
                value.txnStatsCollection = new TxnStatsCollection(entry.getKey(), excludedExceptions);
            }
        }
    }

    private PerAppStats newAppStatsServices(String appName) {
        return new PerAppStats(new TxnStatsCollection(appName, excludedExceptions),
                new TracingService());
    }

    /*
     * This is called on multiple producer threads.
     */
    public void addTxn(TransactionRoot transaction) {
        // Nameless transactions are filtered here, before they reach the consumer.
        if (Strings.isNullOrEmpty(transaction.getName())) {
            return;
        }
        // The queue is unbounded, so offer always succeeds, even on an interrupted thread, whose
        // interrupt flag it leaves set.
        queue.offer(transaction);
    }

    public void terminate() {
        queue.offer(POISON_PILL);
    }
}
