/*
 * Top-level transaction with no parent. On dripping it builds ExceptionData from itself, drops the
 * throwable and hands itself to TxnStatsProcessService.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.errors.ExceptionData;

public class TransactionRoot extends Transaction {

    @Override
    public Transaction getParent() {
        return null;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    void sendForDripping() {
        exceptionData = ExceptionData.create(this);
        throwable = null;

        TxnStatsProcessService.INSTANCE.addTxn(this);
    }

}
