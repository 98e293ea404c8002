/*
 * Loads the prefixed classes itself instead of asking the parent first, so each one is defined
 * here from its transformed bytes. Later requests for a class already defined are answered by
 * findLoadedClass. Classes that a rewritten class refers to are resolved through this loader, so
 * they are rewritten too when they match a prefix. Any other class is delegated to the system
 * class loader.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.adapters.InterfaceAdapterTransformer;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

/**
 * Test helper: defines the classes under the given package prefixes from their class files,
 * passed through the agent's two transformers as the JVM does with the agent loaded. Everything
 * else comes from the system class loader.
 */
public class RewritingClassLoader extends ClassLoader {

    private final String[] prefixes;
    /**
     * The order matters: the IP transformer receives whatever the interface adapter produced.
     */
    private final ClassFileTransformer[] transformers = {new InterfaceAdapterTransformer(), new IPTransformer(new IPCollection())};

    public RewritingClassLoader(String... prefixes) {
        super(ClassLoader.getSystemClassLoader());
        this.prefixes = prefixes;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> cls = findLoadedClass(name);
        for (String prefix : prefixes) {
            // Once a class is found or defined, the remaining prefixes are skipped.
            if (cls == null && name.startsWith(prefix)) {
                cls = rewrite(name);
            }
        }
        return cls != null ? cls : super.loadClass(name, resolve);
    }

    private Class<?> rewrite(String name) throws ClassNotFoundException {
        String internalName = name.replace('.', '/');
        // Reads the class file as a resource instead of loading it through the parent, so that
        // this loader defines the class.
        try (InputStream in = getSystemResourceAsStream(internalName + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = in.readAllBytes();
            for (ClassFileTransformer transformer : transformers) {
                // Passes this loader and the internal name, with no class being redefined and no
                // protection domain. A null result means unchanged, so the previous bytes are
                // kept.
                byte[] transformed = transformer.transform(this, internalName, null, null, bytes);
                bytes = transformed != null ? transformed : bytes;
            }
            // Makes this loader the defining loader, so the class's own references come back
            // through loadClass here.
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException | IllegalClassFormatException e) {
            // Read and format failures surface as ClassNotFoundException for the requested name.
            throw new ClassNotFoundException(name, e);
        }
    }
}
