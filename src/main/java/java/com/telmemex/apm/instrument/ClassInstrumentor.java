/*
 * Rewrites a class as ASM streams it: visit records the class name, visitMethod wraps each matched
 * method body in a TracingAdapter, and each adapter emits the begin call into a new MethodTracer
 * local, an end call before each normal return, and a catch-all handler, appended in visitMaxs,
 * that reads the same local.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Label;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.AdviceAdapter;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.Method;
import java.util.Set;

/**
 * Wraps each method a point names in calls to InstrumentationCode: a begin call at entry (after
 * super() in constructors), onMethodEnd before each return and onMethodEndWithException for a
 * throwable leaving the body, which is then rethrown.
 */
public class ClassInstrumentor extends ClassVisitor {

    private static final Type CODE_TYPE = Type.getType(InstrumentationCode.class);
    private static final Type TRACER_TYPE = Type.getObjectType("java/com/chronon/apm/txn/MethodTracer");
    /**
     * Descriptor of the four leading arguments of every begin call: the receiver or null, the
     * pointCutId, the "class:method:descriptor" string and the boxed argument array.
     */
    private static final String BEGIN_ARGS = "Ljava/lang/Object;ILjava/lang/String;[Ljava/lang/Object;";
    private static final Method ON_END = Method.getMethod("void onMethodEnd(Object, java.com.chronon.apm.txn.MethodTracer)");
    private static final Method ON_END_WITH_EXCEPTION =
            Method.getMethod("void onMethodEndWithException(Throwable, java.com.chronon.apm.txn.MethodTracer)");

    private final Set<InstrumentationPoint> points;
    /**
     * Set by visit, which ASM calls before any visitMethod, and read by each adapter when it
     * builds its signature string.
     */
    private String className;

    public ClassInstrumentor(ClassVisitor classVisitor, Set<InstrumentationPoint> points) {
        super(Opcodes.ASM9, classVisitor);
        this.points = points;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Abstract and native methods have no code to wrap, so they pass through unchanged.
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return methodVisitor;
        }
        // A method matched by several points gets one adapter per point, each wrapping the
        // previous one, so its body carries that many begin and end calls.
        for (InstrumentationPoint point : points) {
            if (point.matchesMethod(name, descriptor)) {
                methodVisitor = new TracingAdapter(methodVisitor, access, name, descriptor, point);
            }
        }
        return methodVisitor;
    }

    private class TracingAdapter extends AdviceAdapter {
        private final InstrumentationPoint point;
        private final boolean isStatic;
        /**
         * Placed after the tracer is stored, so the handler always finds tracerLocal set; the
         * begin call itself lies outside the protected range.
         */
        private final Label bodyStart = new Label();
        private int tracerLocal;

        TracingAdapter(MethodVisitor methodVisitor, int access, String name, String descriptor, InstrumentationPoint point) {
            super(Opcodes.ASM9, methodVisitor, access, name, descriptor);
            this.point = point;
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
        }

        @Override
        protected void onMethodEnter() {
            if (isStatic) {
                visitInsn(ACONST_NULL);
            } else {
                loadThis();
            }
            push(point.pointCutId);
            // Internal class name, method name and descriptor joined by colons, for example
            // com/x/Dao:find:(I)Ljava/lang/Object;.
            push(className + ':' + getName() + ':' + methodDesc);
            loadArgArray();
            String constants = "";
            // The begin method and its descriptor depend on the point: WITH_SEGMENT_NAME appends
            // the name, WITH_TXN_NAME appends the name and the int priority, and BEGIN and NO_TXN
            // append nothing.
            if (point.beginCall == InstrumentationPoint.BeginCall.WITH_SEGMENT_NAME) {
                push(point.name);
                constants = "Ljava/lang/String;";
            } else if (point.beginCall == InstrumentationPoint.BeginCall.WITH_TXN_NAME) {
                push(point.name);
                push(point.priority);
                constants = "Ljava/lang/String;I";
            }
            invokeStatic(CODE_TYPE, new Method(point.beginCall.methodName, "(" + BEGIN_ARGS + constants + ")" + TRACER_TYPE.getDescriptor()));
            tracerLocal = newLocal(TRACER_TYPE);
            storeLocal(tracerLocal);
            visitLabel(bodyStart);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Throws are left to the handler added in visitMaxs, which reports them through
            // onMethodEndWithException.
            if (opcode == ATHROW) {
                return;
            }
            Type returnType = Type.getReturnType(methodDesc);
            // A void method reports null; otherwise the return value is duplicated (dup2 for long
            // and double, which take two slots) and the copy is boxed, leaving the original for
            // the return instruction, so a long return passes a Long.
            if (opcode == RETURN) {
                visitInsn(ACONST_NULL);
            } else {
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                box(returnType);
            }
            loadLocal(tracerLocal);
            invokeStatic(CODE_TYPE, ON_END);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // visitMaxs comes after the last body instruction, so the handler lands at the end of
            // the code and its range covers the whole body from bodyStart.
            Label handler = new Label();
            visitTryCatchBlock(bodyStart, handler, handler, "java/lang/Throwable");
            visitLabel(handler);
            // One copy of the throwable goes to onMethodEndWithException and the other is
            // rethrown, so callers still see the original exception.
            dup();
            loadLocal(tracerLocal);
            invokeStatic(CODE_TYPE, ON_END_WITH_EXCEPTION);
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }
    }
}
