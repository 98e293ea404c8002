/*
 * Checks that ConfigFileReader reads the keys it knows from a properties file and fills unset ones
 * with defaults. It also checks that a missing file, a file without appName or serverUrl, or a
 * value that does not parse as a number gives null instead of throwing.
 */
package java.com.chronon.apm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigFileReaderTest {

    /**
     * Writes the text to a temporary file that is deleted when the JVM exits, then reads that file
     * as a config.
     */
    private static AgentConfig read(String text) throws IOException {
        File file = File.createTempFile("config", ".properties");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return new ConfigFileReader().readConfigFile(file);
    }

    @Test
    public void readsKeysAndDefaults() throws IOException {
        AgentConfig config = read("appName=shop\nserverUrl=http://localhost:8099\nignoredExceptions=a.B, c.D\nstackThreshold=7\n");
        assertEquals("shop", config.getAppName());
        assertEquals("http://localhost:8099", config.getServerUrl());
        // An unset logLevel reads as an empty string, not null.
        assertEquals("", config.getLogLevel());
        // An unset traceThreshold defaults to 1000, and an unset appServerPort defaults to 0.
        assertEquals(1000, config.getTraceThreshold());
        assertEquals(7, config.getStackThreshold());
        assertEquals(0, config.getAppServerPort());
        // The comma-separated list is split and each item is trimmed, so "a.B, c.D" gives the two
        // names without spaces.
        assertEquals(ImmutableSet.of("a.B", "c.D"), config.getIgnoredExceptions());
        assertTrue(read("enableAppAutoName=true\nserverUrl=http://localhost:8099\n").isEnableAppAutoName());
    }

    @Test
    public void invalidConfigGivesNull() throws IOException {
        // A file that does not exist gives null.
        assertNull(new ConfigFileReader().readConfigFile(new File("no-such-dir/config.properties")));
        assertNull(read("appName=shop\n"));
        assertNull(read("serverUrl=http://localhost:8099\n"));
        // One value that does not parse ("fast" for a number) makes the whole config null, even
        // though both required keys are present.
        assertNull(read("appName=shop\nserverUrl=http://localhost:8099\ntraceThreshold=fast\n"));
    }
}
