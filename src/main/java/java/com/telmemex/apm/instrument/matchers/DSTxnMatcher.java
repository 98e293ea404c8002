package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.AnnotationNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;

/**
 * A method annotated DSTransaction names its transaction by the annotation, else
 * SimpleClass.method, above all other names (priority 4).
 */
public class DSTxnMatcher extends AnnotationMatcher {

    @Override
    protected InstrumentationPoint match(ClassNode classNode, MethodNode method) {
        AnnotationNode annotation = methodAnnotation(method, "Lcom/telmemex/apmapp/DSTransaction;");
        if (annotation == null) {
            return null;
        }
        String name = stringValue(annotation, "value");
        return txnNamePoint(classNode, method, name != null ? name : defaultName(classNode, method), 4);
    }
}
