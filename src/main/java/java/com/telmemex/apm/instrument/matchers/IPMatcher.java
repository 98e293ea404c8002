package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.InstrumentedClassWriter;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the points whose class point matches a class, one of its superclasses or one of its
 * interfaces. Super types are read as class files, so nothing is loaded.
 */
public class IPMatcher {

    private final IPCollection ipCollection;

    public IPMatcher(IPCollection ipCollection) {
        this.ipCollection = ipCollection;
    }

    /**
     * Returns a mutable set. Super types whose class files cannot be found are passed over.
     */
    public Set<InstrumentationPoint> checkIPMatch(byte[] classBytes, ClassLoader loader) {
        Set<InstrumentationPoint> matches = new HashSet<>();
        addMatches(new ClassReader(classBytes), loader, matches, new HashSet<String>());
        return matches;
    }

    private void addMatches(ClassReader classReader, ClassLoader loader, Set<InstrumentationPoint> matches, Set<String> visited) {
        for (InstrumentationPoint point : ipCollection.getAll()) {
            if (point.classPoint.matches(loader, classReader)) {
                matches.add(point);
            }
        }
        String superName = classReader.getSuperName();
        if (superName != null) {
            addSuperMatches(superName, loader, matches, visited);
        }
        for (String interfaceName : classReader.getInterfaces()) {
            addSuperMatches(interfaceName, loader, matches, visited);
        }
    }

    private void addSuperMatches(String typeName, ClassLoader loader, Set<InstrumentationPoint> matches, Set<String> visited) {
        if (!typeName.equals("java/lang/Object") && visited.add(typeName)) {
            ClassReader superReader = InstrumentedClassWriter.readClass(loader, typeName);
            if (superReader != null) {
                addMatches(superReader, loader, matches, visited);
            }
        }
    }
}
