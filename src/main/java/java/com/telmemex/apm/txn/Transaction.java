/*
 * Tracks one request's method tracers on a thread. The first tracer started becomes the root.
 * Later ones become current, and each tracer links itself to its parent. Ending the root, or any
 * tracer that is not the current one, finishes the transaction. Finished tracers report exclusive
 * time into per-metric child stats. Async child segments can be created, and getAsyncStats merges
 * their stats. On finish the transaction goes to sendForDripping, or waits for a servlet async
 * listener, and the thread's holder is cleared.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.CachedSQLParsingManager;
import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.errors.ExceptionData;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class Transaction {

    //units are nanoseconds
    public static volatile long StackTraceThreshold;

    /**
     * For example, 500 gives 500,000,000. The volatile field makes the new value visible to
     * tracers on other threads.
     */
    public static void setStackThreshold(int thresholdInMs) {
        StackTraceThreshold = TimeUnit.MILLISECONDS.toNanos(thresholdInMs);
    }

    @Nullable
    public abstract Transaction getParent();

    public abstract boolean isRoot();

    public @Nullable String appName;

    /**
     * Holds every started tracer except the root, plus the async tracer added in
     * onServletAsyncFinish.
     */
    private final Collection<MethodTracer> methodTracers = new ArrayList<>();
    private MethodTracer rootMethodTracer;
    private MethodTracer currentMethodTracer;
    private String name;
    ExceptionData exceptionData;
    private int namePriority;
    private long totalDuration;
    /**
     * Exclusive time per metric name, fed by MetricMethodTracer through addChildStat. It is
     * package-visible so TransactionSegment can read and clear it.
     */
    final Map<String, Stats> childStats = new HashMap<>();

    private ISQLParsingManager sqlParsingManager;
    /**
     * MethodTracer.storeStackTrace updates both fields to cap the stack traces captured per
     * transaction.
     */
    int stackTraceCounter;
    boolean isPartialStackTrace;
    volatile Throwable throwable;

    public volatile IAsyncTracerHolder servletAsyncListener;

    @CheckForNull
    private List<TransactionSegment> children;
    /**
     * The next createChildTxn call uses this name and then resets it to null.
     */
    private String upcomingAsyncMetricName;

    public void setUpcomingAsyncMetricName(String upcomingAsyncMetricName) {
        this.upcomingAsyncMetricName = upcomingAsyncMetricName;
    }

    public TransactionSegment createChildTxn(String segName) {
        setUpcomingAsyncMetricName(segName);
        return createChildTxn();
    }

    /**
     * The children list is created lazily, and while it stays null getAsyncStats returns null. A
     * pending name is applied at priority 3 and marks the segment predetermined, so it is reported
     * as one duration.
     */
    public TransactionSegment createChildTxn() {
        if (children == null) children = new ArrayList<>();
        TransactionSegment transaction = new TransactionSegment(this);
        children.add(transaction);

        if (upcomingAsyncMetricName != null) {
            transaction.setName(upcomingAsyncMetricName, 3);
            transaction.setPredeterminedSegments();
            upcomingAsyncMetricName = null;
        }

        return transaction;
    }

    @Nonnull
    public Map<String, Stats> getChildStats() {
        return childStats;
    }

    /**
     * The comparison is strict, so a name set at the same priority cannot be replaced.
     */
    public boolean canSetName(int priority) {
        return priority > namePriority;
    }

    public ExceptionData getExceptionData() {
        return exceptionData;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setName(String name, int priority) {
        // namePriority starts at 0, so a priority of 0 or less never sets a name. A missing
        // leading slash is added, so "users" becomes "/users".
        if (priority > namePriority) {
            if (!name.startsWith("/")) {
                this.name = '/' + name;
            } else {
                this.name = name;
            }
            namePriority = priority;
        }
    }

    public boolean setAppName(String appName) {
        // Returns false and keeps the old value for null, empty, blank or a lone slash. For
        // example, " /shop " is stored as "shop".
        if (Strings.isNullOrEmpty(appName)) return false;
        appName = appName.trim();

        if (appName.startsWith("/")) {
            if (appName.length() == 1) return false;
            appName = appName.substring(1);
        }

        if (appName.isEmpty()) return false;

        this.appName = appName;
        return true;
    }

    @CheckForNull
    public Map<String, Stats> getAsyncStats() {
        // Each child's async stats are merged by metric name. A child returning null (a
        // predetermined segment) contributes only its name and saved duration, and only once that
        // duration is no longer -1. Returns null if no child was ever created.
        if (children != null) {
            Map<String, Stats> asyncStats = new HashMap<>();
            for (TransactionSegment child : children) {
                Map<String, Stats> childAsyncStats = child.getAsyncStats();
                if (childAsyncStats != null) {
                    for (Map.Entry<String, Stats> entry : childAsyncStats.entrySet()) {
                        Stats stats = getStatsFromMap(asyncStats, entry.getKey());
                        // The first entry for a key gets a new Stats in this map, so the
                        // children's Stats objects are not modified.
                        stats.merge(entry.getValue());
                    }
                } else {
                    String childName = child.getName();
                    if (childName != null) {
                        long predetSegDuration = child.getPredetSegDuration();
                        if (predetSegDuration > -1L) {
                            addDurationToStatsMap(asyncStats, childName, predetSegDuration);
                        }
                    }
                }
            }
            return asyncStats;
        } else {
            return null;
        }
    }

    void addChildStat(String metric, long duration) {
        // A null metric, for example from a tracer whose name was never set, is dropped.
        if (metric != null) {
            addDurationToStatsMap(childStats, metric, duration);
        }
    }

    private static void addDurationToStatsMap(Map<String, Stats> statsMap, String metric, long duration) {
        Stats stats = getStatsFromMap(statsMap, metric);
        stats.add(duration);
    }

    private static Stats getStatsFromMap(Map<String, Stats> statsMap, String metric) {
        Stats stats = statsMap.get(metric);
        if (stats == null) {
            stats = new Stats();
            statsMap.put(metric, stats);
        }
        return stats;
    }

    public Collection<MethodTracer> getMethodTracers() {
        return methodTracers;
    }

    public ISQLParsingManager getSqlParsingManager() {
        // Created lazily, once per transaction, as a caching wrapper around the shared
        // SQLParsingManager.
        if (sqlParsingManager == null) {
            sqlParsingManager = new CachedSQLParsingManager(SQLParsingManager.INSTANCE);
        }
        return sqlParsingManager;
    }

    public String getName() {
        return name;
    }

    public void startMethodTrace(MethodTracer methodTracer) {
        // The first non-null tracer becomes root and current, but is not added to methodTracers.
        // Null tracers are ignored.
        if (methodTracer != null) {
            boolean isRoot = rootMethodTracer == null;

            if (isRoot) {
                setRootMethodTracer(methodTracer);
            } else {
                methodTracers.add(methodTracer);
                currentMethodTracer = methodTracer;
            }
        }
    }

    public void endMethodTraceWithException(MethodTracer methodTracer, Throwable exception) {
        if (methodTracer != null) {
            // The throwable is recorded only for a non-null tracer, and the trace then ends with a
            // null return value.
            setThrowable(exception);

            endMethodTrace(methodTracer, null);
        }
    }

    public void endMethodTrace(MethodTracer methodTracer, @Nullable Object returnValue) {

        if (methodTracer != null) {
            methodTracer.finish(returnValue);

            // Ending the root, or a tracer other than the current one, finishes the whole
            // transaction. Otherwise the parent becomes current again.
            if (methodTracer != currentMethodTracer || methodTracer == rootMethodTracer) {
                finish();
                return;
            }

            currentMethodTracer = methodTracer.getParent();
        }
    }

    private void finish() {
        // Nothing is reported without a root tracer and a non-empty name, but the thread's
        // transaction is cleared in every case.
        if (rootMethodTracer != null && !Strings.isNullOrEmpty(name)) {
            totalDuration = rootMethodTracer.getDuration();

            // With an async listener, reporting waits for onServletAsyncFinish.
            if (servletAsyncListener == null) {
                sendForDripping();
            } else {
                servletAsyncListener.onRootTracerFinished();
            }
        }

        TxnHolder.clearTransaction();
    }

    /**
     * Requires servletAsyncListener to be set. Adds the async tracer's duration to the root
     * duration, then reports.
     */
    public void onServletAsyncFinish() {
        MethodTracer tracer = servletAsyncListener.getTracer();
        if (tracer != null) {
            totalDuration += tracer.getDuration();
            methodTracers.add(tracer);
        }
        sendForDripping();
    }

    abstract void sendForDripping();

    public long getTotalDuration() {
        return totalDuration;
    }

    private void setRootMethodTracer(MethodTracer methodTracer) {
        rootMethodTracer = methodTracer;
        currentMethodTracer = methodTracer;
    }

    @CheckForNull
    public MethodTracer getCurrentMethodTracer() {
        return currentMethodTracer;
    }

    @CheckForNull
    public MethodTracer getRootMethodTracer() {
        return rootMethodTracer;
    }
}
