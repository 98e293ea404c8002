/*
 * Names the transactions of WebServlet-annotated classes. For their service and doXxx methods it
 * makes a naming point with the servlet's first URL pattern.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.AnnotationNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;
import java.util.Arrays;
import java.util.List;

/**
 * A servlet annotated WebServlet names its transactions by its first URL pattern (priority 2).
 */
public class ServletMatcher extends AnnotationMatcher {

    private static final List<String> METHODS = Arrays.asList("service", "doGet", "doPost", "doPut", "doDelete");

    @Override
    protected InstrumentationPoint match(ClassNode classNode, MethodNode method) {
        AnnotationNode webServlet = classAnnotation(classNode, "Ljavax/servlet/annotation/WebServlet;");
        // The class annotation is read again for each method. Only the listed method names match,
        // so doHead or init, for example, is left out.
        if (webServlet == null || !METHODS.contains(method.name)) {
            return null;
        }
        String pattern = stringValue(webServlet, "value");
        // WebServlet takes patterns in either value or urlPatterns. An absent or empty value gives
        // null here, so urlPatterns is tried next.
        if (pattern == null) {
            pattern = stringValue(webServlet, "urlPatterns");
        }
        // With neither element set, no point is made.
        return pattern == null ? null : txnNamePoint(classNode, method, pattern, 2);
    }
}
