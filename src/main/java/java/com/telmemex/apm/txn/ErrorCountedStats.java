/*
 * Extends the timing stats with an error count, which is merged alongside the base fields and
 * written as a fifth array element after count, min, max and total.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableList;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.io.IOException;
import java.io.Writer;

public class ErrorCountedStats extends Stats {
    private int errorCount;

    void addError() {
        errorCount++;
    }

    @Override
    void merge(Stats stats) {
        super.merge(stats);
        // Merging a plain Stats adds its timings but leaves the error count unchanged.
        if (stats instanceof ErrorCountedStats) {
            errorCount += ((ErrorCountedStats) stats).errorCount;
        }
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        ImmutableList.Builder<Number> builder = ImmutableList.builder();
        builder.addAll(jsonList());
        builder.add(errorCount);
        JSONArray.writeJSONString(builder.build(), out);
    }
}
