package java.com.chronon.apm.instrument.ip.points.servlet;

/**
 * Added to the containers' AsyncContext classes; bridges to their addListener(AsyncListener).
 */
public interface DSAsyncContext {
    void addListener(Object listener);
}
