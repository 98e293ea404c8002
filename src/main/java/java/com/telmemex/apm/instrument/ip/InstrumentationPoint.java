package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassReader;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;

/**
 * A method to trace: in the classes its class point matches (or their subclasses and
 * implementers), the methods of that name and descriptor (or argument count), begun through one of
 * InstrumentationCode's begin calls with the factory at pointCutId.
 */
public class InstrumentationPoint {

    public enum BeginCall {
        BEGIN("onMethodBegin"),
        NO_TXN("onMethodBeginNoTxn"),
        WITH_SEGMENT_NAME("onMethodBeginWithSegmentName"),
        WITH_TXN_NAME("onMethodBeginWithTxnName");

        public final String methodName;

        BeginCall(String methodName) {
            this.methodName = methodName;
        }
    }

    /**
     * Matches the class of one internal name.
     */
    public static class ClassPoint {
        public final String className;

        public ClassPoint(String className) {
            this.className = className;
        }

        public boolean matches(ClassLoader loader, ClassReader classReader) {
            return className.equals(classReader.getClassName());
        }
    }

    public final ClassPoint classPoint;
    public final String methodName;
    /**
     * null: any descriptor.
     */
    public final String methodDesc;
    /**
     * -1: any number of arguments.
     */
    public final int argCount;
    public final int pointCutId;
    public final BeginCall beginCall;
    /**
     * The segment name of WITH_SEGMENT_NAME, the transaction name of WITH_TXN_NAME.
     */
    public final String name;
    public final int priority;

    public InstrumentationPoint(String className, String methodName, String methodDesc, int argCount, int pointCutId,
                                BeginCall beginCall, String name, int priority) {
        this.classPoint = new ClassPoint(className);
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        this.argCount = argCount;
        this.pointCutId = pointCutId;
        this.beginCall = beginCall;
        this.name = name;
        this.priority = priority;
    }

    public InstrumentationPoint(String className, String methodName, String methodDesc, int pointCutId, BeginCall beginCall) {
        this(className, methodName, methodDesc, -1, pointCutId, beginCall, null, 0);
    }

    public boolean matchesMethod(String name, String desc) {
        return methodName.equals(name) && (methodDesc == null || methodDesc.equals(desc))
                && (argCount < 0 || argCount == Type.getArgumentTypes(desc).length);
    }
}
