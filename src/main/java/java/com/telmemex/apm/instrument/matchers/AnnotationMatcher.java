/*
 * Base for matchers that turn annotations into instrumentation points. checkAnnotationMatch parses
 * only the class structure and asks the subclass's match about each method. The helpers search
 * both annotation lists, read string elements, and build the transaction-naming points that
 * subclasses return.
 */
package java.com.chronon.apm.instrument.matchers;

import java.com.chronon.apm.instrument.TracerFactoryTable;
import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.AnnotationNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.ClassNode;
import java.com.chronon.apm.libs.org.objectweb.asm.tree.MethodNode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the methods of a class that its annotations (of class or runtime retention) make points.
 */
public abstract class AnnotationMatcher {

    public Set<InstrumentationPoint> checkAnnotationMatch(byte[] classBytes) {
        ClassNode classNode = new ClassNode();
        // Skipping code, debug info and frames keeps parsing cheap; annotations are still read
        // because they are not part of the code.
        new ClassReader(classBytes).accept(classNode, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // A set, so equal points are kept once.
        Set<InstrumentationPoint> points = new HashSet<>();
        for (MethodNode method : classNode.methods) {
            InstrumentationPoint point = match(classNode, method);
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    protected abstract InstrumentationPoint match(ClassNode classNode, MethodNode method);

    /**
     * Builds a point whose begin call names the transaction with txnName; subclasses pass
     * priorities 2 to 4.
     */
    protected static InstrumentationPoint txnNamePoint(ClassNode classNode, MethodNode method, String txnName, int priority) {
        return new InstrumentationPoint(classNode.name, method.name, method.desc, -1, TracerFactoryTable.TXN_NAME,
                InstrumentationPoint.BeginCall.WITH_TXN_NAME, txnName, priority);
    }

    /**
     * The annotation of that descriptor, null when there is none.
     */
    protected static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        // Both lists are searched because runtime-retention annotations appear among the visible
        // ones and class-retention ones among the invisible.
        List<AnnotationNode> all = new ArrayList<>();
        // ASM leaves a list null when the element has no annotations of that kind.
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        for (AnnotationNode annotation : all) {
            if (annotation.desc.equals(desc)) {
                return annotation;
            }
        }
        return null;
    }

    protected static AnnotationNode classAnnotation(ClassNode classNode, String desc) {
        return annotation(classNode.visibleAnnotations, classNode.invisibleAnnotations, desc);
    }

    protected static AnnotationNode methodAnnotation(MethodNode method, String desc) {
        return annotation(method.visibleAnnotations, method.invisibleAnnotations, desc);
    }

    /**
     * The element's value; the first one of an array. Null when the element is absent or empty.
     */
    protected static String stringValue(AnnotationNode annotation, String element) {
        if (annotation == null || annotation.values == null) {
            return null;
        }
        // ASM stores values as alternating name and value entries, hence the step of 2: index i
        // holds the element name and i+1 its value.
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(element)) {
                Object value = annotation.values.get(i + 1);
                // An array element comes as a List, so urlPatterns = {"/a", "/b"} gives "/a" and
                // an empty array gives null.
                if (value instanceof List) {
                    value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
                }
                // An empty string counts as absent, so callers fall back to their default.
                return value == null || value.toString().isEmpty() ? null : value.toString();
            }
        }
        return null;
    }

    /**
     * The value of the method's annotation of that descriptor, else SimpleClass.method; null when
     * the method does not carry the annotation.
     */
    protected static String annotatedName(ClassNode classNode, MethodNode method, String desc) {
        AnnotationNode annotation = methodAnnotation(method, desc);
        if (annotation == null) {
            return null;
        }
        String name = stringValue(annotation, "value");
        // The internal name "a/b/Outer$Inner" gives "Inner", and "a/b/Cart" gives "Cart".
        String simpleName = classNode.name.substring(Math.max(classNode.name.lastIndexOf('/'), classNode.name.lastIndexOf('$')) + 1);
        // For example, the annotation without a value on Cart.checkout gives "Cart.checkout".
        return name != null ? name : simpleName + '.' + method.name;
    }
}
