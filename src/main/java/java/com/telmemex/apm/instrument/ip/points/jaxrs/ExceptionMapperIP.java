package java.com.chronon.apm.instrument.ip.points.jaxrs;

import java.com.chronon.apm.txn.ExceptionHandlingMethodTracerFactory;

/**
 * ExceptionMapper.toResponse: the exception a JAX-RS framework turns into a response is still
 * the transaction's error.
 */
public class ExceptionMapperIP {

    public static class ToResponseTracerFactory extends ExceptionHandlingMethodTracerFactory {
        @Override
        protected Throwable getThrowable(Object[] methodArgs, String classMethodSig) {
            for (Object arg : methodArgs) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
            return null;
        }
    }
}
