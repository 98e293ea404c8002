/*
 * Appends members at the class end: for each public adapter method named get… with no parameters
 * it declares a private volatile field and a getter that reads it, and for each set… with one
 * parameter it adds a setter that writes the field with the same suffix.
 */
package java.com.chronon.apm.instrument.adapters;

import java.com.chronon.apm.libs.org.objectweb.asm.ClassVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.MethodVisitor;
import java.com.chronon.apm.libs.org.objectweb.asm.Opcodes;
import java.com.chronon.apm.libs.org.objectweb.asm.Type;
import java.lang.reflect.Method;

/**
 * Adds a field for each getX/setX pair the adapter interface declares, and those two methods.
 */
public class FieldAccessorGeneratingClassAdapter extends ClassVisitor {

    private final String className;
    private final Class<?> adapterCls;

    public FieldAccessorGeneratingClassAdapter(ClassVisitor classVisitor, String className, Class<?> adapterCls) {
        super(Opcodes.ASM9, classVisitor);
        this.className = className;
        this.adapterCls = adapterCls;
    }

    /**
     * Runs after every original member has passed through, the last point at which ASM accepts new
     * fields and methods before the class ends.
     */
    @Override
    public void visitEnd() {
        for (Method method : adapterCls.getMethods()) {
            // The three-letter prefix is dropped, so getTxn and setTxn share the field ds$Txn; the
            // field is declared only in the getter branch.
            String fieldName = "ds$" + method.getName().substring(3);
            if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
                String fieldDesc = Type.getDescriptor(method.getReturnType());
                // Volatile, so a value a setter stores on one thread is seen by a getter on
                // another.
                super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_VOLATILE, fieldName, fieldDesc, null, null).visitEnd();
                MethodVisitor getter = super.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), "()" + fieldDesc, null, null);
                getter.visitCode();
                getter.visitVarInsn(Opcodes.ALOAD, 0);
                getter.visitFieldInsn(Opcodes.GETFIELD, className, fieldName, fieldDesc);
                // Both accessors move the value as an object reference: ARETURN here, and ALOAD 1
                // in the setter.
                getter.visitInsn(Opcodes.ARETURN);
                getter.visitMaxs(0, 0);
                getter.visitEnd();
            } else if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
                String fieldDesc = Type.getDescriptor(method.getParameterTypes()[0]);
                MethodVisitor setter = super.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), "(" + fieldDesc + ")V", null, null);
                setter.visitCode();
                setter.visitVarInsn(Opcodes.ALOAD, 0);
                setter.visitVarInsn(Opcodes.ALOAD, 1);
                setter.visitFieldInsn(Opcodes.PUTFIELD, className, fieldName, fieldDesc);
                setter.visitInsn(Opcodes.RETURN);
                setter.visitMaxs(0, 0);
                setter.visitEnd();
            }
        }
        // Must follow the added members, since nothing can be added to the class after its end
        // event.
        super.visitEnd();
    }
}
