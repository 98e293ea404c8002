/*
 * Turns each method annotated DSSegment into a point that begins through the segment-name call and
 * uses the custom segment factory. The segment name comes from annotatedName.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.TracerFactoryTable;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;

/**
 * A method annotated DSSegment is a custom segment named by the annotation, else
 * SimpleClass.method.
 */
public class DSSegmentMatcher extends AnnotationMatcher {

    @Override
    protected InstrumentationPoint match(ClassNode classNode, MethodNode method) {
        // Descriptor in internal form. The annotation is matched whether it has class or runtime
        // retention.
        String name = annotatedName(classNode, method, "Lcom/telmemex/apmapp/DSSegment;");
        return name == null ? null : new InstrumentationPoint(classNode.name, method.name, method.desc, -1,
                TracerFactoryTable.CUSTOM_SEGMENT, InstrumentationPoint.BeginCall.WITH_SEGMENT_NAME, name, 0);
    }
}
