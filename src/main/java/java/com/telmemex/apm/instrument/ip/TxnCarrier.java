package java.com.chronon.apm.instrument.ip;

import java.com.chronon.apm.txn.TransactionSegment;

/**
 * Added to FutureTask and DefaultResultSetFuture, with a field behind these accessors, so the
 * segment of the transaction that created them travels to the thread that runs or completes them.
 */
public interface TxnCarrier {

    TransactionSegment getDsTxnSegment();

    void setDsTxnSegment(TransactionSegment segment);
}
