/*
 * A tracer for an outbound call that reports "External/" plus the host name as its metric and
 * keeps the host.
 */
package java.com.chronon.apm.txn;

/**
 * An outbound HTTP call, reported as "External/<host>".
 */
public class RestMethodTracer extends MetricMethodTracer {

    private final String hostName;

    public RestMethodTracer(Transaction transaction, String classMethodSig, String hostName) {
        super(transaction, classMethodSig, "External/" + hostName);
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
