package java.com.chronon.apm.txn;

import javax.annotation.Nullable;

/**
 * Makes the tracer for one kind of instrumentation point; TracerFactoryTable holds one per kind.
 */
public abstract class MethodTracerFactory {

    /**
     * transaction is null for points that begin through onMethodBeginNoTxn.
     */
    @Nullable
    public abstract MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs);
}
