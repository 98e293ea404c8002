/*
 * Child transaction created by Transaction.createChildTxn. A predetermined segment reports a
 * single duration under its name, measured from its root tracer's start, and returns null from
 * getAsyncStats. Other segments report their own child stats merged with their children's.
 * sendForDripping does nothing, so segments are reported only through their parent.
 */
package java.com.chronon.apm.txn;

import java.util.Map;

import javax.annotation.Nonnull;

public class TransactionSegment extends Transaction {

    private final Transaction parent;
    private boolean predeterminedSegments;
    /**
     * -1 means no duration has been saved yet, and the parent skips the segment.
     */
    private long predetSegDuration = -1L;

    public void setPredeterminedSegments() {
        this.predeterminedSegments = true;
    }

    public TransactionSegment(Transaction parent) {
        this.parent = parent;
    }

    @Override
    public Transaction getParent() {
        return parent;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    void sendForDripping() {
    }

    public long getPredetSegDuration() {
        return predetSegDuration;
    }

    public void savePredeterminedSegmentDuration() {
        if (predeterminedSegments) {
            MethodTracer rootMethodTracer = getRootMethodTracer();
            if (rootMethodTracer != null) {
                // Measured up to this call rather than to the root tracer's end, clamped at zero.
                // childStats is cleared so only this single duration is reported.
                predetSegDuration = Math.max(0, System.nanoTime() - rootMethodTracer.getStartTime());
                childStats.clear();
            }
        }
    }

    @Override
    public Map<String, Stats> getAsyncStats() {
        if (predeterminedSegments) {
            return null;
        }

        Map<String, Stats> asyncStats = super.getAsyncStats();

        if(asyncStats != null){
            mergeStats(asyncStats, childStats);
            return asyncStats;
        }

        // Without children, the segment's own map is returned itself, not a copy.
        return childStats;
    }

    private static void mergeStats(@Nonnull Map<String, Stats> one, Map<String, Stats> two) {
        if (two != null) {
            for (Map.Entry<String, Stats> entry : two.entrySet()) {
                String metricName = entry.getKey();
                Stats stats = one.get(metricName);

                if (stats == null) {
                    // A metric present only in the second map is inserted as the same Stats
                    // object.
                    one.put(metricName, entry.getValue());
                } else {
                    stats.merge(entry.getValue());
                }
            }
        }
    }
}
