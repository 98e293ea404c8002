/*
 * Makes a transaction-naming point for each method carrying a JAX-RS HTTP method annotation. The
 * name joins the class @Path and the method @Path into one normalized path.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;

/**
 * A JAX-RS resource method names its transaction by the class's @Path and its own (priority 3).
 */
public class JaxRSMatcher extends AnnotationMatcher {

    private static final String[] HTTP_METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS"};
    private static final String PATH = "Ljavax/ws/rs/Path;";

    @Override
    protected InstrumentationPoint match(ClassNode classNode, MethodNode method) {
        for (String httpMethod : HTTP_METHODS) {
            if (methodAnnotation(method, "Ljavax/ws/rs/" + httpMethod + ";") != null) {
                // For example, class @Path("api/") and method @Path("{id}") give "/api" + "/{id}"
                // = "/api/{id}".
                String name = path(stringValue(classAnnotation(classNode, PATH), "value"))
                        + path(stringValue(methodAnnotation(method, PATH), "value"));
                // When neither path is set, or both are just "/", the joined name is "", which
                // becomes "/".
                return txnNamePoint(classNode, method, name.isEmpty() ? "/" : name, 3);
            }
        }
        return null;
    }

    /**
     * "items/" becomes "/items"; null becomes "".
     */
    private static String path(String path) {
        if (path == null) {
            return "";
        }
        path = path.startsWith("/") ? path : '/' + path;
        // Only one trailing slash is removed, so "a//" becomes "/a/".
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
