package java.com.chronon.apm.collectors;

import java.com.chronon.apm.connection.DataSenderService;

/**
 * One source of data for the poll cycle: the Poller runs pollCycle through poll, then
 * afterPollCycle once the metrics are sent.
 */
public abstract class DataCollector {

    public void poll() {
        pollCycle();
    }

    protected abstract void pollCycle();

    public abstract boolean afterPollCycle(DataSenderService dataSenderService);
}
