/*
 * Keeps the current transaction in a thread-local. getTransaction creates and stores a
 * TransactionRoot when none exists, except on APMThreadFactory.APMThread threads.
 * getExistingTransaction and hasTransaction never create one. Transaction.finish calls
 * clearTransaction.
 */
package java.com.chronon.apm.txn;

import java.com.chronon.apm.utils.APMThreadFactory;

import javax.annotation.CheckForNull;

public class TxnHolder {

    /**
     * Holds one transaction per thread.
     */
    private static final ThreadLocal<Transaction> txnPerThread = new ThreadLocal<>();

    public static void clearTransaction() {
        txnPerThread.remove();
    }

    @CheckForNull
    public static Transaction getTransaction() {
        return getOrCreateTransaction(true);
    }

    public static Transaction getExistingTransaction() {
        return getOrCreateTransaction(false);
    }

    public static boolean hasTransaction() {
        return getOrCreateTransaction(false) != null;
    }

    public static void setTxn(Transaction transaction) {
        txnPerThread.set(transaction);
    }

    @CheckForNull
    private static Transaction getOrCreateTransaction(boolean create) {
        Transaction tx = txnPerThread.get();
        // On APMThread threads, getTransaction returns null when nothing was set through setTxn.
        if (create && tx == null && !(Thread.currentThread() instanceof APMThreadFactory.APMThread)) {
            tx = new TransactionRoot();
            txnPerThread.set(tx);
        }
        return tx;
    }
}
