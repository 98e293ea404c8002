/*
 * Keeps one process-wide set of class names in a concurrent key set, so transforms running on
 * different threads can record and test names without locking; a repeated add changes nothing.
 */
package java.com.chronon.apm.instrument;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the classes IPTransformer has rewritten.
 */
public class InstrumentationHistory {

    public static final InstrumentationHistory INSTANCE = new InstrumentationHistory();

    private final Set<String> instrumentedClasses = ConcurrentHashMap.newKeySet();

    public boolean isInstrumented(String className) {
        return instrumentedClasses.contains(className);
    }

    public void addInstrumentedClass(String className) {
        instrumentedClasses.add(className);
    }
}
