/*
 * Decides which instrumentation points apply to a class and rewrites the class with them. Points
 * from the configured collection, generated points whose class matcher accepts the class, and
 * points found by five annotation matchers all go into one set. If the set is empty the class is
 * left unchanged; otherwise a single ClassInstrumentor pass applies every point in it.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.GeneratedIPCollection;
import java.com.chronon.apm.instrument.ip.IPCollection;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.matchers.DSSegmentMatcher;
import java.com.chronon.apm.instrument.matchers.DSTxnMatcher;
import java.com.chronon.apm.instrument.matchers.IPMatcher;
import java.com.chronon.apm.instrument.matchers.JaxRSMatcher;
import java.com.chronon.apm.instrument.matchers.RestXMatcher;
import java.com.chronon.apm.instrument.matchers.ServletMatcher;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassWriter;
import java.util.Set;

public class IPTransformer extends AbstractTransformer {

    private final IPCollection ipCollection;

    public IPTransformer(IPCollection ipCollection) {
        this.ipCollection = ipCollection;
    }

    @Override
    protected byte[] doTransform(ClassLoader loader, String className, byte[] classfileBuffer, ClassReader classReader) {
        // A fresh matcher is built for each class. The set it returns is added to below, so it
        // must be mutable.
        IPMatcher ipMatcher = new IPMatcher(ipCollection);
        Set<InstrumentationPoint> matchingPoints = ipMatcher.checkIPMatch(classfileBuffer, loader);

        if (GeneratedIPCollection.INSTANCE.hasElements()) {
            for (InstrumentationPoint ip : GeneratedIPCollection.INSTANCE.getAll()) {
                // Generated points are tested against the already parsed class through the reader,
                // not against the raw buffer.
                if (ip.classPoint.matches(loader, classReader)) {
                    matchingPoints.add(ip);
                }
            }
        }

        matchingPoints.addAll(new ServletMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new JaxRSMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new RestXMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new DSTxnMatcher().checkAnnotationMatch(classfileBuffer));
        matchingPoints.addAll(new DSSegmentMatcher().checkAnnotationMatch(classfileBuffer));

        // Returning null tells the base class that nothing changed, so the class is not written to
        // the instrumentation history.
        if (matchingPoints.size() > 0) {
            ClassWriter classWriter = createWriter(loader, classReader);
            ClassInstrumentor classVisitor = new ClassInstrumentor(classWriter, matchingPoints);
            return instrument(classReader, classWriter, classVisitor);
        }
        return null;
    }
}
