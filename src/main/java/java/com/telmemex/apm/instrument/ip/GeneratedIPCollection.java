package java.com.chronon.apm.instrument.ip;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Points made at run time, matched by IPTransformer beside the fixed ones. Nothing adds to it yet.
 */
public class GeneratedIPCollection {

    public static final GeneratedIPCollection INSTANCE = new GeneratedIPCollection();

    private final Set<InstrumentationPoint> points = ConcurrentHashMap.newKeySet();

    public boolean hasElements() {
        return !points.isEmpty();
    }

    public Collection<InstrumentationPoint> getAll() {
        return points;
    }
}
