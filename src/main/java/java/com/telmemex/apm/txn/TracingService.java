/*
 * Passes each finished transaction to a MostExpensiveTxn sampler and, through drip, returns the
 * traces that sampler has gathered.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.txn.samplers.MostExpensiveTxn;
import java.util.List;

public class TracingService {

    private final MostExpensiveTxn expensiveTxnProcessor;


    public TracingService() {
        expensiveTxnProcessor = new MostExpensiveTxn();

    }

    public void processTxn(Transaction transaction) {
        expensiveTxnProcessor.processTxn(transaction);
    }

    public List<TxnTrace> drip() {
        return expensiveTxnProcessor.drip();

    }
}
