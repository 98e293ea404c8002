/*
 * Tracer that, after the base finish, runs the onFinish hook (where subclasses may set the metric
 * name) and then records its exclusive time under that name in the transaction's child stats.
 */
package java.com.chronon.apm.txn;

public class MetricMethodTracer extends MethodTracer {

    public MetricMethodTracer(Transaction transaction, String classMethodSig, String metricName) {
        super(transaction, classMethodSig);
        this.metricName = metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    @Override
    protected void finish(Object returnValue) {
        super.finish(returnValue);
        onFinish(returnValue);
        // addChildStat skips a null metric name.
        transaction.addChildStat(metricName, exclusiveDuration);
    }

    protected void onFinish(Object returnValue) {
    }
}
