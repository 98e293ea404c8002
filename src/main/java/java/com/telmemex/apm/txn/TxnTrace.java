/*
 * Builds a serializable call tree for one transaction. The constructor makes sure the name starts
 * with "/", groups the transaction's method tracers by parent, and wraps each tracer reachable
 * from the root tracer in a TTElement, recursively. The trace is written as a version-2 array of
 * name, duration, partial flag and root element. Each element writes itself as a seven-slot array
 * that nests its children the same way. An element's stack trace is scrubbed and, when it shares
 * frames with its parent tracer's trace, cut down to a partial trace.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.org.json.simple.JSONArray;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TxnTrace implements JSONStreamAware {
    /**
     * First slot of the written array, so readers can tell this layout apart.
     */
    private static final int TXNTRACE_VERSION = 2;
    private final TTElement rootTTElement;
    private final long totalDuration;
    private final String name;
    private final boolean isPartialTrace;

    public static class TTElement implements JSONStreamAware {
        private final MethodTracer tracer;
        /**
         * Filled only by createTTElemTree after construction.
         */
        private List<TTElement> children = new ArrayList<>();
        private final transient SqlObfuscator sqlObfuscator;

        TTElement(MethodTracer tracer, SqlObfuscator sqlObfuscator) {
            this.tracer = tracer;
            this.sqlObfuscator = sqlObfuscator;
        }

        @Override
        public void writeJSONString(Writer out) throws IOException {

            MethodTracer parent = tracer.getParent();
            // A tracer with no parent keeps its scrubbed trace as a full trace.
            StackTraceElement[] parentStackTrace = parent != null ? parent.getStackTrace() : null;

            StackTraceElement[] stackTrace = tracer.getStackTrace();
            List<String> stackTraceString = null;
            boolean parentRemoved = false;
            if (stackTrace != null) {
                List<StackTraceElement> originalTrace = StackTraceHelper.scrubAndTruncate(Arrays.asList(stackTrace));
                if (parentStackTrace != null) {
                    List<StackTraceElement> postRemovalTrace = StackTraceHelper.removeParent(originalTrace, Arrays.asList(parentStackTrace));
                    // A size change is the only sign that parent frames were stripped; exactly one
                    // of fullTrace and partialTrace is set below, and both stay null when the
                    // tracer has no stack trace.
                    if (originalTrace.size() != postRemovalTrace.size()) {
                        parentRemoved = true;
                        originalTrace = postRemovalTrace;
                    }
                }
                stackTraceString = StackTraceHelper.toString(originalTrace);
            }

            List<String> fullTrace = null;
            List<String> partialTrace = null;

            if (parentRemoved) {
                partialTrace = stackTraceString;
            } else {
                fullTrace = stackTraceString;
            }

            Map<String, String> dataMap = new HashMap<>(1);
            if (tracer instanceof RestMethodTracer) {
                String host = ((RestMethodTracer) tracer).getHostName();
                if (!Strings.isNullOrEmpty(host)) {
                    dataMap.put("hst", host);
                }
            }
            if (tracer instanceof ISQLMethodTracer) {
                String sql = sqlObfuscator.obfuscateSql(((ISQLMethodTracer) tracer).getSql());
                if (!Strings.isNullOrEmpty(sql)) {
                    dataMap.put("sql", sql);
                }
            }
            if (dataMap.isEmpty()) {
                dataMap = null;
            }

            // Positional layout read by index: [duration, metricName, signature, data or null,
            // fullTrace or null, partialTrace or null, children].
            JSONArray.writeJSONString(Arrays.asList(
                    tracer.getDuration(),
                    tracer.getMetricName(),
                    tracer.classMethodSig,
                    dataMap,
                    fullTrace,
                    partialTrace,
                    children), out);
        }
    }

    public TxnTrace(Transaction txn, SqlObfuscator sqlObfuscator) {
        String txnName = txn.getName();
        // "orders" becomes "/orders"; "/orders" is kept.
        this.name = txnName.startsWith("/") ? txnName : '/' + txnName;
        this.totalDuration = txn.getTotalDuration();
        this.isPartialTrace = txn.isPartialStackTrace;
        rootTTElement = createTTElemTree(txn.getRootMethodTracer(), buildChildrenTree(txn.getMethodTracers()), sqlObfuscator);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONArray.writeJSONString(Arrays.asList(
                TXNTRACE_VERSION,
                name,
                totalDuration,
                isPartialTrace,
                rootTTElement), out);
    }

    private static TTElement createTTElemTree(MethodTracer parentTracer, Map<MethodTracer, Collection<MethodTracer>> childrenTree,
                                              SqlObfuscator sqlObfuscator) {
        TTElement ttElement = new TTElement(parentTracer, sqlObfuscator);
        // A tracer with no children has no key in the map, so it becomes a leaf.
        Collection<MethodTracer> children = childrenTree.get(parentTracer);

        if (children == null) {
            return ttElement;
        }

        for (MethodTracer child : children) {
            TTElement childElem = createTTElemTree(child, childrenTree, sqlObfuscator);
            ttElement.children.add(childElem);
        }
        return ttElement;
    }

    private static Map<MethodTracer, Collection<MethodTracer>> buildChildrenTree(Collection<MethodTracer> tracers) {

        if (tracers == null || tracers.isEmpty()) {
            // With no tracers, createTTElemTree returns the root element alone.
            return Collections.emptyMap();
        }

        Map<MethodTracer, Collection<MethodTracer>> children = new HashMap<>();

        // Tracers without a parent are skipped; each child list keeps the order of the input
        // collection, and only tracers reachable by following these lists down from the root
        // tracer end up in the tree.
        for (MethodTracer tracer : tracers) {
            MethodTracer parent = tracer.getParent();
            if (parent != null) {
                // add it to the children
                Collection<MethodTracer> kids = children.get(parent);
                if (kids == null) {
                    kids = new ArrayList<>();
                    children.put(parent, kids);
                }
                kids.add(tracer);
            }
        }

        return children;
    }
}
