package java.com.chronon.apm.instrument.ip.points.async;

import java.com.chronon.apm.instrument.ip.TxnCarrier;
import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TransactionSegment;
import java.com.chronon.apm.txn.TxnHolder;

/**
 * Carries a transaction to the thread that runs a FutureTask (or completes a Cassandra future):
 * its constructor takes a segment of the creating thread's transaction, and run() on another
 * thread works in it.
 */
public class FutureTaskIP {

    public static class CarrierConstructorFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction noTransaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            Transaction transaction = TxnHolder.getExistingTransaction();
            if (transaction != null) {
                TransactionSegment segment = transaction.createChildTxn();
                ((TxnCarrier) thisObj).setDsTxnSegment(segment);
                // A pending async metric name made it a predetermined segment, timed from now.
                if (segment.getName() != null) {
                    segment.startMethodTrace(new MethodTracer(segment, classMethodSig));
                }
            }
            return null;
        }
    }

    public static class RunTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction noTransaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            final TransactionSegment segment = ((TxnCarrier) thisObj).getDsTxnSegment();
            // Run inline by a thread that is in a transaction (as caches do), the work is traced
            // in that transaction, which stays on the thread.
            if (segment == null || TxnHolder.hasTransaction()) {
                return null;
            }
            TxnHolder.setTxn(segment);
            MethodTracer tracer = new MethodTracer(segment, classMethodSig) {
                @Override
                protected void finish(Object returnValue) {
                    super.finish(returnValue);
                    segment.savePredeterminedSegmentDuration();
                }
            };
            segment.startMethodTrace(tracer);
            return tracer;
        }
    }
}
