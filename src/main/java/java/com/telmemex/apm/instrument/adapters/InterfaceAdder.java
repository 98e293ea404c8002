/*
 * Works over one class's events in three steps: visit adds the adapter's internal name to the
 * interface list, visitMethod records every method and, per name and arity, the first non-static,
 * non-private descriptor, and visitEnd, which runs once those records are complete, emits the
 * bridges. Each bridge loads this and its arguments, converts each through cast, invokes the
 * class's own method and converts or pops the result.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.com.chronon.apm.libs.org.objectweb.asm.commons.GeneratorAdapter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Makes the class implement the adapter interface. Each interface method the class does not
 * declare with that descriptor gets a public bridge to the class's own method of that name and
 * arity, casting the arguments and the result.
 */
public class InterfaceAdder extends ClassVisitor {

    private final Class<?> adapterCls;
    /**
     * Name and descriptor joined, e.g. getTxn()Ljava/lang/Object;, as the JVM identifies a method;
     * an exact match here means no bridge is needed, whatever its access.
     */
    private final Set<String> declaredMethods = new HashSet<>();
    /**
     * Keyed by name, '/' and argument count, e.g. getTxn/0; putIfAbsent keeps the first
     * declaration of that arity.
     */
    private final Map<String, String> ownMethodDescs = new HashMap<>();
    private String className;
    private boolean isInterface;

    public InterfaceAdder(ClassVisitor classVisitor, Class<?> adapterCls) {
        super(Opcodes.ASM9, classVisitor);
        this.adapterCls = adapterCls;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
        String adapterName = Type.getInternalName(adapterCls);
        String[] allInterfaces = interfaces;
        // The name is added only if absent, since a class file may not list the same interface
        // twice.
        if (!Arrays.asList(interfaces).contains(adapterName)) {
            allInterfaces = Arrays.copyOf(interfaces, interfaces.length + 1);
            allInterfaces[interfaces.length] = adapterName;
        }
        super.visit(version, access, name, signature, superName, allInterfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        declaredMethods.add(name + descriptor);
        // Static and private methods are left out as bridge targets, since the bridge calls with
        // INVOKEVIRTUAL or INVOKEINTERFACE.
        if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0) {
            ownMethodDescs.putIfAbsent(name + '/' + Type.getArgumentTypes(descriptor).length, descriptor);
        }
        return super.visitMethod(access, name, descriptor, signature, exceptions);
    }

    @Override
    public void visitEnd() {
        for (Method method : adapterCls.getMethods()) {
            String descriptor = Type.getMethodDescriptor(method);
            String ownDesc = ownMethodDescs.get(method.getName() + '/' + method.getParameterCount());
            // Example: the interface's getTxn()Ljava/lang/Object; with the class's own
            // getTxn()Lcom/x/Txn; yields a bridge getTxn()Ljava/lang/Object; that calls the
            // class's method and checkcasts the result to Object.
            if (!declaredMethods.contains(method.getName() + descriptor) && ownDesc != null) {
                addBridge(method.getName(), descriptor, ownDesc);
            }
        }
        super.visitEnd();
    }

    private void addBridge(String name, String descriptor, String ownDesc) {
        MethodVisitor methodVisitor = super.visitMethod(Opcodes.ACC_PUBLIC, name, descriptor, null, null);
        GeneratorAdapter bridge = new GeneratorAdapter(methodVisitor, Opcodes.ACC_PUBLIC, name, descriptor);
        bridge.visitCode();
        bridge.loadThis();
        Type[] args = Type.getArgumentTypes(descriptor);
        Type[] ownArgs = Type.getArgumentTypes(ownDesc);
        // Equal arity makes args and ownArgs the same length; loadArg finds each slot, allowing
        // for long and double, which take two slots.
        for (int i = 0; i < ownArgs.length; i++) {
            bridge.loadArg(i);
            cast(bridge, args[i], ownArgs[i]);
        }
        bridge.visitMethodInsn(isInterface ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL, className, name, ownDesc, isInterface);
        Type returnType = Type.getReturnType(descriptor);
        Type ownReturn = Type.getReturnType(ownDesc);
        // An interface method returning void drops the result of the class's method, with pop2 for
        // a long or double.
        if (returnType.getSort() == Type.VOID && ownReturn.getSort() != Type.VOID) {
            if (ownReturn.getSize() == 2) {
                bridge.pop2();
            } else {
                bridge.pop();
            }
        } else {
            cast(bridge, ownReturn, returnType);
        }
        bridge.returnValue();
        bridge.endMethod();
    }

    private static void cast(GeneratorAdapter bridge, Type from, Type to) {
        if (from.equals(to)) {
            return;
        }
        // Sorts below ARRAY are void and the primitives: primitive to reference boxes, reference
        // to primitive unboxes, and reference to reference checkcasts; e.g. an int returned by the
        // class's method boxes to Integer for an Object result.
        if (from.getSort() < Type.ARRAY && to.getSort() >= Type.ARRAY) {
            bridge.box(from);
        } else if (to.getSort() < Type.ARRAY) {
            bridge.unbox(to);
        } else {
            bridge.checkCast(to);
        }
    }
}
