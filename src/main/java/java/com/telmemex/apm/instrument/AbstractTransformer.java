/*
 * Base class-file transformer. transform skips ignored classes and, when history is on, classes
 * already recorded as instrumented, then hands the rest to the subclass's doTransform and records
 * each class that was rewritten in the shared InstrumentationHistory. Returning null follows the
 * ClassFileTransformer contract of leaving the class bytes unchanged. Each failure inside the try
 * also returns null, so a failed rewrite still lets the class load unmodified. Subclasses build
 * their result through createWriter and instrument.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.ResourceLoadException;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public abstract class AbstractTransformer implements ClassFileTransformer {

    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {
        if (isIgnoredClassName(className)) {
            return null;
        }

        // The history check comes before any parsing, so a class that is already recorded is never
        // rewritten again, for example on a later retransform.
        boolean instrument = useInstrumentationHistory() ? !InstrumentationHistory.INSTANCE.isInstrumented(className) : true;
        if (!instrument) {
            return null;
        }

        byte[] byteArray = null;
        ClassReader classReader = new ClassReader(classfileBuffer);
        try {
            byteArray = doTransform(loader, className, classfileBuffer, classReader);
            if (byteArray == null) {
                return null;
            }
            // The class is recorded only after doTransform returned bytes, so a class with nothing
            // to rewrite stays eligible for later passes.
            if (useInstrumentationHistory()) {
                InstrumentationHistory.INSTANCE.addInstrumentedClass(className);
            }
        } catch (final ResourceLoadException e) {
            Log.logger.warn("DripStat - Skipped class " + className + " due to: \"" + e.getMessage() + "\". Dont worry, your program is not impacted.");
            return null;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        return byteArray;
    }

    /**
     * A class whose internal name starts with this prefix is never passed to doTransform.
     */
    private boolean isIgnoredClassName(String className) {
        return className != null && className.startsWith("com/newrelic/");
    }

    /**
     * Subclasses may override this to change how the output writer is built; it receives the
     * defining loader as well as the reader.
     */
    protected InstrumentedClassWriter createWriter(ClassLoader loader, ClassReader classReader) {
        return new InstrumentedClassWriter(classReader, loader);
    }

    protected abstract byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader);

    protected byte[] instrument(ClassReader classReader, ClassWriter classWriter, ClassVisitor classVisitor) {
        // EXPAND_FRAMES gives visitors uncompressed stack-map frames, which ASM's frame-aware
        // method adapters require.
        classReader.accept(classVisitor, ClassReader.EXPAND_FRAMES);
        return classWriter.toByteArray();
    }

    /**
     * Subclasses return false to skip both the already-instrumented check and the recording step.
     */
    protected boolean useInstrumentationHistory() {
        return true;
    }
}
