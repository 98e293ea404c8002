/*
 * Records each distinct jar passed to addJar, turns the jars that are new since the last poll into
 * name-and-version pairs, and sends all queued pairs after the poll. addJar and the hand-off in
 * pollCycle share the object's lock, so jars can be added from any thread. A pair stays queued
 * until a send succeeds, so after a failed send it goes out again with the next cycle's pairs.
 */
package java.com.chronon.apm.jarinfo;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps each jar the application loads classes from once, and sends the jars not yet sent with
 * their manifest versions.
 */
public class JarInfoCollectorService extends DataCollector {

    /**
     * A jar already in this set is not queued again, so adding the same File twice sends it once.
     */
    private final Set<File> knownJars = new HashSet<>();
    private final List<File> newJars = new ArrayList<>();
    private final List<List<String>> unsentJars = new ArrayList<>();

    public synchronized void addJar(File jar) {
        // Set.add returns false for a jar already known, which keeps duplicates out of newJars.
        if (knownJars.add(jar)) {
            newJars.add(jar);
        }
    }

    @Override
    protected void pollCycle() {
        List<File> jars;
        synchronized (this) {
            // Copies and clears under the lock so the manifest reads below run outside it and do
            // not hold up addJar.
            jars = new ArrayList<>(newJars);
            newJars.clear();
        }
        for (File jar : jars) {
            // The version is null when the jar has no manifest, no Implementation-Version, or
            // cannot be read.
            unsentJars.add(Arrays.asList(jar.getName(), AgentJarFile.getVersion(jar)));
        }
    }

    @Override
    public boolean afterPollCycle(DataSenderService dataSenderService) {
        // With nothing queued, no request is made and the cycle counts as a success.
        if (unsentJars.isEmpty()) {
            return true;
        }
        boolean success = dataSenderService.sendJarData(unsentJars);
        // Pairs are cleared only after a successful send; on failure they stay queued.
        if (success) {
            unsentJars.clear();
        }
        return success;
    }
}
