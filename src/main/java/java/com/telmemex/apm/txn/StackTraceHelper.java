/*
 * Prepares captured stack frames for reporting. scrubAndTruncate first drops frames up to the
 * java.com.chronon.apm frame with the highest index. Above 30 frames, it then keeps the first 20
 * and the last 10 around a marker frame. removeParent cuts a stack where it meets the first two
 * frames of a parent backtrace, after scrubbing and truncating that backtrace. toString turns
 * frames into strings.
 */
package java.com.chronon.apm.txn;

import java.util.ArrayList;
import java.util.List;

public class StackTraceHelper {
    private static final int MAX_DEPTH = 30;

    static List<StackTraceElement> scrubAndTruncate(List<StackTraceElement> stackTraceElements) {
        return truncateStack(scrub(stackTraceElements), MAX_DEPTH);
    }

    public static List<String> toString(List<StackTraceElement> elements) {
        List<String> list = new ArrayList<>(elements.size());
        for (StackTraceElement element : elements) {
            list.add(element.toString());
        }
        return list;
    }

    private static List<StackTraceElement> truncateStack(List<StackTraceElement> stackTraceElements, int maxDepth) {
        if (stackTraceElements != null && stackTraceElements.size() > maxDepth) {
            // With 30, the bottom keeps 10 frames and the top keeps 20.
            int bottomLimit = maxDepth / 3;
            int topLimit = maxDepth - bottomLimit;

            // With 50 frames and maxDepth 30, skipCount is 50 - 10 - 20 = 20, and the result holds
            // 20 top frames, one marker and 10 bottom frames.
            int skipCount = stackTraceElements.size() - bottomLimit - topLimit;

            List<StackTraceElement> topStack = stackTraceElements.subList(0, topLimit);
            List<StackTraceElement> bottomStack = stackTraceElements.subList(stackTraceElements.size() - bottomLimit, stackTraceElements.size());

            List<StackTraceElement> truncatedTrace = new ArrayList<>(maxDepth + 1);
            truncatedTrace.addAll(topStack);
            // The marker is a synthetic frame whose class name carries the skipped count, with an
            // empty method name and no file.
            truncatedTrace.add(new StackTraceElement("Skipped " + skipCount + " lines..", "", null, 0));
            truncatedTrace.addAll(bottomStack);
            return truncatedTrace;
        } else {
            // Null lists and lists of at most maxDepth frames are returned unchanged.
            return stackTraceElements;
        }
    }

    private static List<StackTraceElement> scrub(List<StackTraceElement> stackTraces) {
        if (stackTraces != null) {
            // Scanning back from the end finds the matching frame with the largest index. The
            // returned subList view starts just after it, so that frame and all frames before it
            // are dropped. With no match, the list is returned as is.
            for (int i = stackTraces.size() - 1; i >= 0; i--) {
                StackTraceElement element = stackTraces.get(i);
                if (element.getClassName().startsWith("java.com.chronon.apm")) {
                    return stackTraces.subList(i + 1, stackTraces.size());
                }
            }
        }
        return stackTraces;
    }

    /**
     * Copies frames in order until a position i where frame i has the same class and method as the
     * parent's first frame (line ignored) and frame i+1 equals the parent's second frame exactly.
     * For example, [a, b, p1, p2, x] gives [a, b]. With no match the result is a full copy. A
     * parent trace of fewer than two frames returns the input itself.
     */
    public static List<StackTraceElement> removeParent(List<StackTraceElement> stackElements, List<StackTraceElement> parentBacktrace) {
        parentBacktrace = scrubAndTruncate(parentBacktrace);
        if (parentBacktrace != null && parentBacktrace.size() > 1) {
            StackTraceElement parentLatestFirst = parentBacktrace.get(0);
            StackTraceElement parentLatestSecond = parentBacktrace.get(1);
            List<StackTraceElement> newStack = new ArrayList<>();

            final int currentLength = stackElements.size();
            for (int i = 0; i < currentLength; i++) {
                StackTraceElement current = stackElements.get(i);
                // Null frames are always kept, as is a match at the last position, since it has no
                // following frame to compare.
                if (current == null || !isSameClassAndMethod(current, parentLatestFirst) || i + 1 >= currentLength || !stackElements.get(i + 1).equals(parentLatestSecond)) {
                    newStack.add(current);
                } else {
                    break;
                }
            }
            return newStack;
        } else {
            return stackElements;
        }
    }

    private static boolean isSameClassAndMethod(StackTraceElement one, StackTraceElement two) {
        if (one == two) return true;
        else if (one == null || two == null) return false;

        return one.getClassName().equals(two.getClassName()) && one.getMethodName().equals(two.getMethodName());
    }
}
