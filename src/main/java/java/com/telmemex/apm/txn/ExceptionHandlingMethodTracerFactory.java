/*
 * Factory base that never creates a tracer. It asks the subclass for a Throwable among the method
 * arguments and records it on the transaction.
 */
package java.com.chronon.apm.txn;

import javax.annotation.Nullable;

public abstract class ExceptionHandlingMethodTracerFactory extends MethodTracerFactory {
    @Override
    @Nullable
    public MethodTracer newTracer(Transaction transaction, String classMethodSig,
                                  Object thisObj, Object[] methodArgs) {
        Throwable throwable = getThrowable(methodArgs, classMethodSig);
        if (throwable != null) {
            transaction.setThrowable(throwable);
        }
        // A null tracer is ignored by Transaction.startMethodTrace, so nothing is timed.
        return null;
    }

    protected abstract Throwable getThrowable(Object[] methodArgs, String classMethodSig);
}
