package java.com.chronon.apm.instrument;

import java.com.chronon.apm.ResourceLoadException;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Computes frames, resolving common super classes from class files read through the loader's
 * resources, so no class is loaded while another is transformed.
 */
public class InstrumentedClassWriter extends ClassWriter {

    private final ClassLoader loader;

    public InstrumentedClassWriter(ClassReader classReader, ClassLoader loader) {
        super(classReader, COMPUTE_FRAMES);
        this.loader = loader;
    }

    /**
     * The class file of internalName through loader, the system resources when loader is null;
     * null when there is none.
     */
    public static ClassReader readClass(ClassLoader loader, String internalName) {
        String resource = internalName + ".class";
        try (InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
            return in == null ? null : new ClassReader(in);
        } catch (IOException e) {
            throw new ResourceLoadException("Could not read " + resource, e);
        }
    }

    private ClassReader requireClass(String internalName) {
        ClassReader reader = readClass(loader, internalName);
        if (reader == null) {
            throw new ResourceLoadException("Class file not found: " + internalName, new IOException(internalName));
        }
        return reader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        Set<String> supersOfType1 = new HashSet<>();
        for (String type = type1; type != null; type = superName(type)) {
            supersOfType1.add(type);
        }
        for (String type = type2; type != null; type = superName(type)) {
            if (supersOfType1.contains(type)) {
                return type;
            }
        }
        return "java/lang/Object";
    }

    /**
     * Interfaces count as direct subclasses of Object, as ASM's own resolution treats them.
     */
    private String superName(String type) {
        if (type.equals("java/lang/Object")) {
            return null;
        }
        ClassReader reader = requireClass(type);
        return (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? "java/lang/Object" : reader.getSuperName();
    }
}
