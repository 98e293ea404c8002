/*
 * Turns a transaction's failure into a JSON error record. create reads the transaction's name and
 * throwable, unwraps one layer of known wrapper exceptions, flattens the stack trace and cause
 * chain into a list of lines, and builds the record. writeJSONString then emits the message, class
 * name, count, transaction name and stack lines under short keys. count starts at zero and is left
 * for callers to set, and txName and count are public and mutable, so the output reflects whatever
 * they hold when it is written.
 */
package java.com.chronon.apm.errors;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableMap;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.libs.org.json.simple.JSONValue;
import java.com.chronon.apm.txn.StackTraceHelper;
import java.com.chronon.apm.txn.Transaction;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class ExceptionData implements JSONStreamAware {

    public String txName;
    public final String exceptionCls;
    private final Collection<String> stackTrace;
    private final String message;
    public int count;

    public ExceptionData(String name, Collection<String> stackTrace, String message, String clsName) {
        this.txName = name;
        this.stackTrace = stackTrace;
        // A null message is stored as an empty string, so the "ms" value is never null.
        this.message = message != null ? message : "";
        this.exceptionCls = clsName;
    }

    /**
     * Flattens a throwable and its causes into one line list, with a blank line and a "caused by"
     * header before each cause after the first. For A caused by B the list is A's frames, " ", "
     * caused by " + B, then B's frames.
     */
    private static Collection<String> stackTrace(Throwable throwable) {
        final ArrayList<String> stackTrace = new ArrayList<>();
        Throwable t = throwable;
        boolean inner = false;
        // Uses an identity-based set so that an equals override on an exception cannot make two
        // distinct throwables count as already seen.
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        while (t != null && seen.add(t)) {
            if (inner) {
                stackTrace.add(" ");
                stackTrace.add(" caused by " + t.toString());
            }
            List<String> traceStrings = StackTraceHelper.toString(Arrays.asList(t.getStackTrace()));
            stackTrace.addAll(traceStrings);
            // The walk stops at a cause already walked, so an exception that names itself as its
            // cause, or a cause chain that loops back, ends the loop.
            t = t.getCause();
            inner = true;
        }
        return stackTrace;
    }

    @Override
    public String toString() {
        return "ExceptionData{" +
                "txName='" + txName + '\'' +
                ", stackTrace=" + stackTrace +
                '}';
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // ImmutableMap.of throws on null values. create always supplies a non-null name and class
        // name, and the constructor replaces a null message, but a record built directly with a
        // null name or class name fails here.
        JSONValue.writeJSONString(
                ImmutableMap.of(
                        "ms", message,
                        "cl", exceptionCls,
                        "ct", count,
                        "tx", txName,
                        "stack", stackTrace),
                out);
    }

    /**
     * Returns null when the transaction has no name or no throwable, so callers must check the
     * result before using it.
     */
    public static ExceptionData create(Transaction transaction) {
        String name = transaction.getName();
        Throwable throwable = transaction.getThrowable();
        if (null != name && throwable != null) {
            throwable = getRootException(throwable);
            String message = throwable.getMessage();
            String clsName = throwable.getClass().getName();
            return new ExceptionData(name, stackTrace(throwable), message, clsName);
        }
        return null;
    }

    /**
     * Unwraps exactly one level, and only when the outermost exception's class name equals one of
     * the three names exactly, so subclasses are not matched. If that wrapper has no cause, the
     * wrapper itself is returned.
     */
    private static Throwable getRootException(Throwable throwable) {
        if (throwable != null) {
            String name = throwable.getClass().getName();
            if ("javax.servlet.ServletException".equals(name) ||
                    "java.lang.reflect.InvocationTargetException".equals(name) ||
                    "org.springframework.web.util.NestedServletException".equals(name)) {
                Throwable cause = throwable.getCause();
                return cause == null ? throwable : cause;
            }
        }
        return throwable;
    }
}
