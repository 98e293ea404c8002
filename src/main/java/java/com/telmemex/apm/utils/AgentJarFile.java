package java.com.chronon.apm.utils;

import java.com.chronon.apm.Agent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The boot jar the agent's classes come from. Boot classes have no CodeSource, so its place is
 * read from the URL of Agent's class resource.
 */
public class AgentJarFile {

    /**
     * The jar for "jar:file:/x/apm-agent-boot.jar!/...", else the class file itself.
     */
    public static File getJarLocation() {
        final URL url = Agent.class.getResource("Agent.class");
        String path = url.toString();
        if (path.startsWith("jar:")) {
            path = path.substring(4, path.indexOf("!/"));
        }
        try {
            return new File(new URL(path).toURI());
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot locate agent jar from " + url, e);
        }
    }

    /**
     * The Implementation-Version of the agent jar's manifest, null when there is none.
     */
    public static String getVersion() {
        final File jar = getJarLocation();
        return jar.isFile() ? getVersion(jar) : null;
    }

    /**
     * The Implementation-Version of a jar's manifest, null when there is none or it cannot be read.
     */
    public static String getVersion(File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            final Manifest manifest = jarFile.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        } catch (IOException e) {
            return null;
        }
    }
}
