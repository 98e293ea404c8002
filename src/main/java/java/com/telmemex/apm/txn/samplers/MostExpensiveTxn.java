package java.com.chronon.apm.txn.samplers;

import java.com.chronon.apm.db.sql.SqlObfuscator;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.TxnTrace;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MostExpensiveTxn {

    // Transaction must be above this threshold (in nanoseconds). Any transaction above this
    // time is stored for sampling, and the most expensive one is sent out
    private static volatile long THRESHOLD;

    // Most expensive transaction to be sent out
    private final AtomicReference<Transaction> expensiveTxn = new AtomicReference<Transaction>();

    // Duration of the currently stored transaction, reset to zero on each drip
    private volatile long currentMaxDuration;

    // Saving takes the read-lock and dripping takes the write-lock, so a drip never
    // interleaves with a save that is in progress
    private final Lock readLock;
    private final Lock writeLock;

    private volatile SqlObfuscator sqlObfuscator;

    public MostExpensiveTxn() {
        ReadWriteLock rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    public static void setThreshold(int durationInMs) {
        // For example, 500 ms becomes 500,000,000 ns.
        THRESHOLD = TimeUnit.MILLISECONDS.toNanos(durationInMs);
    }

    private SqlObfuscator getSqlObfuscator() {
        if (sqlObfuscator == null) {
            sqlObfuscator = new SqlObfuscator();
        }
        return sqlObfuscator;
    }

    public void processTxn(Transaction transaction) {
        long txnDuration = transaction.getTotalDuration();

        // Cheap check on the volatile fields before locking. A duration equal to the threshold or
        // to the stored maximum is skipped.
        if (txnDuration > THRESHOLD && txnDuration > currentMaxDuration) {
            // Savers share the read-lock, so they contend only through the compare-and-set.
            readLock.lock();
            try {
                saveTxn(transaction);
            } finally {
                readLock.unlock();
            }
        }
    }

    public List<TxnTrace> drip() {
        Transaction txn = null;
        writeLock.lock();
        try {
            // Clearing both under the write-lock gives each transaction to one drip only, and the
            // next interval starts from zero.
            txn = expensiveTxn.getAndSet(null);
            currentMaxDuration = 0;
        } finally {
            writeLock.unlock();
        }

        // Holds at most one trace. It is empty, never null, when nothing was stored.
        ArrayList<TxnTrace> txnTraces = new ArrayList<TxnTrace>(1);

        if (txn != null) {
            txnTraces.add(new TxnTrace(txn, getSqlObfuscator()));
        }

        return txnTraces;
    }

    private boolean saveTxn(Transaction transaction) {
        Transaction currentValue;
        do {
            currentValue = expensiveTxn.get();
            // On a tie, the stored transaction is kept. If another saver swaps the value between
            // get and compareAndSet, the loop rereads and compares again.
            if (currentValue != null && currentValue.getTotalDuration() >= transaction.getTotalDuration()) {
                return false;
            }
        } while (!expensiveTxn.compareAndSet(currentValue, transaction));

        currentMaxDuration = transaction.getTotalDuration();

        return true;
    }

}
