/*
 * Static hooks that rewritten methods call on entry and exit. The begin variants look up the
 * tracer factory registered for the point-cut id and create a tracer. When TxnHolder returns a
 * transaction, they start that tracer on it. The returned tracer is later passed to onMethodEnd or
 * onMethodEndWithException to close it. A null tracer means nothing was started, and both end
 * hooks ignore null, so instrumented code can call them without checking.
 */
package java.com.chronon.apm.instrument;

import java.com.chronon.apm.instrument.ip.points.dscustom.DSSegmentIP;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnHolder;

import javax.annotation.Nullable;

public class InstrumentationCode {

    @Nullable
    public static MethodTracer onMethodBegin(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs) {
        Transaction transaction = TxnHolder.getTransaction();
        if (transaction != null) {
            // pointCutId is used directly as an index, so it must be in range and point at a
            // non-null factory; otherwise the call throws.
            MethodTracerFactory tracerFactory = TracerFactoryTable.factoryTable[pointCutId];
            // A factory may return null to skip tracing this call, and then no trace is started.
            MethodTracer methodTracer = tracerFactory.newTracer(transaction, classMethodSig, thisObj, methodArgs);
            if (methodTracer != null) {
                transaction.startMethodTrace(methodTracer);
                return methodTracer;
            }
        }
        return null;
    }

    /**
     * Use when we don't want to use any appending to transaction
     */
    public static MethodTracer onMethodBeginNoTxn(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs) {
        // No transaction is looked up here: the factory receives null, and the tracer it returns
        // is handed back without being started on any transaction.
        MethodTracerFactory tracerFactory = TracerFactoryTable.factoryTable[pointCutId];
        return tracerFactory.newTracer(null, classMethodSig, thisObj, methodArgs);
    }

    /**
     * Use custom segmentname for trace
     */
    @Nullable
    public static MethodTracer onMethodBeginWithSegmentName(Object thisObj, int pointCutId, String classMethodSig,
                                                            Object[] methodArgs, String segmentName) {
        Transaction transaction = TxnHolder.getTransaction();
        if (transaction != null) {
            // The cast requires the factory at this id to be the custom segment factory; any other
            // kind of factory throws ClassCastException.
            DSSegmentIP.CustomSegmentMethodTracerFactory tracerFactory = (DSSegmentIP.CustomSegmentMethodTracerFactory)
                    TracerFactoryTable.factoryTable[pointCutId];
            // Only the signature and segment name reach the factory; thisObj and methodArgs are
            // not passed on.
            MethodTracer methodTracer = tracerFactory.newTracerForSegment(transaction, classMethodSig, segmentName);
            if (methodTracer != null) {
                transaction.startMethodTrace(methodTracer);
                return methodTracer;
            }
        }
        return null;
    }

    @Nullable
    public static MethodTracer onMethodBeginWithTxnName(Object thisObj, int pointCutId, String classMethodSig, Object[] methodArgs,
                                                        String txnName, int priority) {
        // The transaction is renamed only when a tracer was started, which can only happen while a
        // transaction is present; priority goes straight to setName.
        MethodTracer tracer = onMethodBegin(thisObj, pointCutId, classMethodSig, methodArgs);
        if (tracer != null) {
            Transaction transaction = TxnHolder.getExistingTransaction(); // if there is tracer, txn must be there
            transaction.setName(txnName, priority);
        }
        return tracer;
    }

    /**
     * The transaction is looked up again at exit rather than kept with the tracer, so the exit
     * must run where TxnHolder still returns the transaction the tracer was started on.
     */
    public static void onMethodEndWithException(@Nullable Throwable throwable, @Nullable MethodTracer tracer) {
        if (tracer != null) {
            Transaction transaction = TxnHolder.getTransaction();
            transaction.endMethodTraceWithException(tracer, throwable);
        }
    }

    public static void onMethodEnd(@Nullable Object returnValue, @Nullable MethodTracer tracer) {
        if (tracer != null) {
            Transaction transaction = TxnHolder.getTransaction();
            transaction.endMethodTrace(tracer, returnValue);
        }
    }

    /**
     * Writes straight to standard output instead of going through the logger.
     */
    public static void debugMsg(String msg) {
        System.out.println(msg);
    }
}
