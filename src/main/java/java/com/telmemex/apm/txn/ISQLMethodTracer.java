package java.com.chronon.apm.txn;

/**
 * A tracer of a query; TxnTrace writes its obfuscated text into the trace.
 */
public interface ISQLMethodTracer {
    String getSql();
}
