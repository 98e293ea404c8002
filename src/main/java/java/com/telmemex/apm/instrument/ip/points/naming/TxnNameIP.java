package java.com.chronon.apm.instrument.ip.points.naming;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.Transaction;

/**
 * The methods the annotation matchers find: traced, while onMethodBeginWithTxnName names the
 * transaction.
 */
public class TxnNameIP {

    public static class TxnNameTracerFactory extends MethodTracerFactory {
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            return new MethodTracer(transaction, classMethodSig);
        }
    }
}
