/*
 * Times one traced method call within a Transaction. The constructor takes the transaction's
 * current tracer as its parent. finish computes the duration, derives exclusive time, may capture
 * a stack trace and then reports to the parent, which subtracts the child's duration from its own
 * exclusive time. Stack traces are taken for slow calls and for every ancestor of a call that
 * captured one, up to 20 per transaction.
 */
package java.com.chronon.apm.txn;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class MethodTracer {

    private static final int MAX_STACKTRACE_COUNT = 20;
    
    protected final Transaction transaction;
    @CheckForNull
    private MethodTracer parent;
    private final long startTime;
    private long duration;
    protected long exclusiveDuration;
    public final String classMethodSig;
    private StackTraceElement[] stackTrace;
    private boolean childHasStackTrace;
    protected String metricName;

    public MethodTracer(Transaction transaction, String classMethodSig) {
        this.startTime = System.nanoTime();
        this.classMethodSig = classMethodSig;
        this.transaction = transaction;
        // The parent is read at construction, so a tracer must be built before
        // Transaction.startMethodTrace makes it current.
        this.parent = transaction.getCurrentMethodTracer();
    }

    public long getStartTime() {
        return startTime;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public String getMetricName() {
        return metricName;
    }

    @CheckForNull
    MethodTracer getParent() {
        return parent;
    }

    protected void finish(@Nullable Object returnValue) {
        duration = Math.max(0, System.nanoTime() - startTime);
        // Before this line exclusiveDuration holds minus the durations of finished children, so
        // adding the duration leaves self time. For example, 100 with children of 30 and 40 gives
        // 30. Negative or oversized results fall back to the full duration.
        exclusiveDuration += duration;
        if (exclusiveDuration < 0 || exclusiveDuration > duration) {
            exclusiveDuration = duration;
        }

        storeStackTrace();

        if (parent != null) {
            parent.childTracerFinished(this);
        }
    }

    protected void storeStackTrace() {
        if (childHasStackTrace || duration >= Transaction.StackTraceThreshold) {
            // After 20 captures, further candidates only mark the transaction as partial. The
            // parent flag is set only when a trace was actually taken.
            if (transaction.stackTraceCounter < MAX_STACKTRACE_COUNT) {
                stackTrace = Thread.currentThread().getStackTrace();
                transaction.stackTraceCounter++;
                if (parent != null) parent.childHasStackTrace = true;
            } else {
                transaction.isPartialStackTrace = true;
            }
        }
    }

    public void childTracerFinished(MethodTracer child) {
        this.exclusiveDuration -= child.getDuration();
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "MethodTracer{" + classMethodSig.replace('/', '.') + '}';
    }
}
