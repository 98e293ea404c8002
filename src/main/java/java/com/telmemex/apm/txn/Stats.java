/*
 * Accumulates the count, minimum, maximum and total of durations, and writes them as a
 * four-element JSON array in that order.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;

public class Stats implements JSONStreamAware {
    private int count;
    private long minTime;
    private long maxTime;
    private long totalTime;

    void add(long totalDuration) {
        count++;
        maxTime = Math.max(maxTime, totalDuration);
        // A zero minTime means no sample yet, so the first duration becomes the minimum. A genuine
        // zero-length sample is treated the same way and is replaced by the next sample.
        minTime = minTime == 0 ? totalDuration : Math.min(totalDuration, minTime);
        totalTime += totalDuration;
    }

    void merge(Stats stats) {
        count += stats.count;
        totalTime += stats.totalTime;
        maxTime = Math.max(maxTime, stats.maxTime);
        // The same zero sentinel applies here, so merging an empty Stats never lowers the minimum
        // to zero.
        if (minTime == 0) {
            minTime = stats.minTime;
        } else if (stats.minTime > 0L) {
            minTime = Math.min(minTime, stats.minTime);
        }
    }


    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(jsonList(), out);
    }

    /**
     * Subclasses append to this list to add fields after the four base values.
     */
    ImmutableList<? extends Number> jsonList() {
        return ImmutableList.of(count, minTime, maxTime, totalTime);
    }

    @Override
    public String toString() {
        return "Stats{" +
                "count=" + count +
                ", minTime=" + minTime +
                ", maxTime=" + maxTime +
                ", totalTime=" + totalTime +
                '}';
    }
}
