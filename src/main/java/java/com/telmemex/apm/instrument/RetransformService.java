package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.utils.InstrumentationHelper;
import java.lang.instrument.Instrumentation;
import java.util.Set;

public class RetransformService {

    /**
     * Retransforms the classes loaded before the transformers were added that a point names, one
     * at a time, so one that cannot be changed does not stop the others.
     */
    public void init(Instrumentation inst) {
        Set<String> classNames = new IPCollection().getClassNames();
        for (Class<?> cls : inst.getAllLoadedClasses()) {
            if (classNames.contains(InstrumentationHelper.toInternal(cls.getName())) && inst.isModifiableClass(cls)) {
                try {
                    inst.retransformClasses(cls);
                } catch (Exception | LinkageError e) {
                    Log.warn("Could not retransform " + cls.getName() + ": " + e);
                }
            }
        }
    }
}
