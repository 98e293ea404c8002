package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;

/**
 * A method annotated DSTransaction names its transaction by the annotation, else
 * SimpleClass.method, above all other names (priority 4).
 */
public class DSTxnMatcher extends AnnotationMatcher {

    @Override
    protected InstrumentationPoint match(ClassNode classNode, MethodNode method) {
        String name = annotatedName(classNode, method, "Lcom/telmemex/apmapp/DSTransaction;");
        return name == null ? null : txnNamePoint(classNode, method, name, 4);
    }
}
