package java.com.chronon.apm.txn;

/**
 * Holds the tracer of a request's async part, which starts when the root tracer finishes.
 */
public interface IAsyncTracerHolder {

    MethodTracer getTracer();

    void onRootTracerFinished();
}
