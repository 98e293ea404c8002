package java.com.chronon.apm.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers ids the collector gave for metric keys. Keys it has no id for are remembered and asked
 * for in the next requestIds, so later cycles carry ids.
 */
public class IdMappingService {

    private final Map<String, Map<String, Long>> appToIds = new HashMap<>();
    private final Map<String, Set<String>> appToMissingKeys = new HashMap<>();

    public Long getId(String appName, String name) {
        return lookup(appName, name);
    }

    public Long getParentedId(String appName, String name, String parent, boolean isAsync) {
        return lookup(appName, (isAsync ? "async|" : "") + parent + '|' + name);
    }

    private synchronized Long lookup(String appName, String key) {
        Map<String, Long> ids = appToIds.get(appName);
        Long id = ids == null ? null : ids.get(key);
        if (id == null) {
            appToMissingKeys.computeIfAbsent(appName, k -> new LinkedHashSet<>()).add(key);
        }
        return id;
    }

    /**
     * Posts /ids for each app's missing keys; an app whose call fails keeps them for next time.
     */
    public synchronized void requestIds(DataSenderService sender) {
        for (Map.Entry<String, Set<String>> entry : appToMissingKeys.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            Map<String, Object> answer = sender.sendIdRequest(entry.getKey(), new ArrayList<>(entry.getValue()));
            if (answer != null) {
                Map<String, Long> ids = appToIds.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
                for (Map.Entry<String, Object> id : answer.entrySet()) {
                    ids.put(id.getKey(), ((Number) id.getValue()).longValue());
                }
                entry.getValue().clear();
            }
        }
    }
}
