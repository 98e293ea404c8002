package java.com.chronon.apm.utils;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the agent's own daemon threads. TxnHolder opens no transaction on an APMThread.
 */
public class APMThreadFactory implements ThreadFactory {

    private final String name;

    public APMThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = new APMThread(runnable, "APM " + name);
        thread.setDaemon(true);
        return thread;
    }

    public static class APMThread extends Thread {
        APMThread(Runnable runnable, String name) {
            super(runnable, name);
        }
    }
}
