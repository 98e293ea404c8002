package java.com.chronon.apm.poll;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of one poll cycle, one AppMetrics per app.
 */
public class MetricCollection {
    public final List<AppMetrics> appMetrics = new ArrayList<>();
}
