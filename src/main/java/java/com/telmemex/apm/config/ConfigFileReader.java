/*
 * Loads config.properties and checks its keys, then builds an AgentConfig or returns null after
 * logging the first problem. Blank values count as missing, numeric keys fall back to their
 * defaults, and a number that does not parse rejects the whole file.
 */
package java.com.chronon.apm.config;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.libs.com.google.common.base.Splitter;
import java.com.chronon.apm.libs.com.google.common.base.Strings;
import java.com.chronon.apm.libs.com.google.common.collect.ImmutableSet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigFileReader {

  /**
   * Returns null, after logging why, when the file cannot be read, a required key is missing or a
   * number does not parse.
   */
  public AgentConfig readConfigFile(File file) {
    final Properties props = new Properties();
    // A missing or unreadable file ends here with null.
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      Log.logger.error("Could not read config file " + file + ": " + e);
      return null;
    }

    // Only "true", in any case, enables auto naming. Any other text disables it.
    final boolean enableAppAutoName = Boolean.parseBoolean(props.getProperty("enableAppAutoName", "false").trim());
    final String appName = value(props, "appName");
    // appName is required only when auto naming is off.
    if (appName == null && !enableAppAutoName) {
      Log.logger.error("appName missing in config file " + file);
      return null;
    }
    final String serverUrl = value(props, "serverUrl");
    if (serverUrl == null) {
      Log.logger.error("serverUrl missing in config file " + file);
      return null;
    }
    final String logLevel = Strings.nullToEmpty(value(props, "logLevel"));
    // For example, "a, ,b" becomes the set {a, b}.
    final String ignored = Strings.nullToEmpty(value(props, "ignoredExceptions"));
    // Integer.parseInt throws for a value like "1.5" or "10ms", and the catch below turns that
    // into null.
    try {
      return new AgentConfig(appName, serverUrl, logLevel,
          number(props, "traceThreshold", 1000),
          number(props, "stackThreshold", 100),
          number(props, "appServerPort", 0),
          ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(ignored)),
          enableAppAutoName);
    } catch (NumberFormatException e) {
      Log.logger.error("Invalid number in config file " + file + ": " + e.getMessage());
      return null;
    }
  }

  private static String value(Properties props, String key) {
    // Trims the value and returns null when it is absent or blank, so a key set to spaces counts
    // as missing.
    return Strings.emptyToNull(Strings.nullToEmpty(props.getProperty(key)).trim());
  }

  private static int number(Properties props, String key, int defaultValue) {
    final String value = value(props, key);
    // The value arrives already trimmed, so " 12 " parses as 12.
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
