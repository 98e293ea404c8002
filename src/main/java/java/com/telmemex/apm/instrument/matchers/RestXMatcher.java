/*
 * Makes a transaction-naming point for a method carrying a RestX GET, POST, PUT or DELETE
 * annotation. It is named by that annotation's value exactly as written.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;

/**
 * A RestX resource method names its transaction by its annotation's path (priority 3).
 */
public class RestXMatcher extends AnnotationMatcher {

    private static final String[] HTTP_METHODS = {"GET", "POST", "PUT", "DELETE"};

    @Override
    protected InstrumentationPoint match(ClassNode classNode, MethodNode method) {
        for (String httpMethod : HTTP_METHODS) {
            // A missing annotation or value gives null, so the next verb is tried; the first verb
            // with a non-empty value wins.
            String path = stringValue(methodAnnotation(method, "Lrestx/annotations/" + httpMethod + ";"), "value");
            if (path != null) {
                // The path is used unchanged, unlike the normalized JAX-RS one.
                return txnNamePoint(classNode, method, path, 3);
            }
        }
        return null;
    }
}
