/*
 * Supplies custom-segment tracers for points that begin with a segment name. The name passed to
 * newTracerForSegment becomes the metric "Custom/<name>", while the plain newTracer path makes no
 * tracer.
 */
package java.com.chronon.apm.instrument.ip.points.dscustom;

import java.com.chronon.apm.txn.MethodTracer;
import java.com.chronon.apm.txn.MethodTracerFactory;
import java.com.chronon.apm.txn.MetricMethodTracer;
import java.com.chronon.apm.txn.Transaction;

/**
 * Methods annotated DSSegment, reported as "Custom/<segment>".
 */
public class DSSegmentIP {

    public static class CustomSegmentMethodTracerFactory extends MethodTracerFactory {

        /**
         * For example, segment "Billing.charge" gives the metric "Custom/Billing.charge".
         */
        public MethodTracer newTracerForSegment(Transaction transaction, String classMethodSig, String segmentName) {
            return new MetricMethodTracer(transaction, classMethodSig, "Custom/" + segmentName);
        }

        /**
         * Segment points begin through onMethodBeginWithSegmentName, which names the segment.
         */
        @Override
        public MethodTracer newTracer(Transaction transaction, String classMethodSig, Object thisObj, Object[] methodArgs) {
            return null;
        }
    }
}
