/*
 * Holds the agent's settings as final fields that ConfigFileReader fills once. It has no setters,
 * so each value stays fixed for the object's life.
 */
package java.com.chronon.apm.config;

import java.util.Set;

/**
 * The agent's settings, read from config.properties by ConfigFileReader.
 */
public class AgentConfig {

  /**
   * Public and mutable, and nothing in this class assigns it.
   */
  public static AgentConfig INSTANCE;

  /**
   * May be null when enableAppAutoName is true, because the reader accepts a missing appName in
   * that case.
   */
  private final String appName;
  private final String serverUrl;
  /**
   * An empty string, never null, when the key is absent.
   */
  private final String logLevel;
  /**
   * Defaults to 1000 when unset.
   */
  private final int traceThreshold;
  /**
   * Defaults to 100 when unset.
   */
  private final int stackThreshold;
  /**
   * Defaults to 0 when unset.
   */
  private final int appServerPort;
  /**
   * Names from the comma list, trimmed and with empty entries dropped.
   */
  private final Set<String> ignoredExceptions;
  private final boolean enableAppAutoName;

  public AgentConfig(String appName, String serverUrl, String logLevel, int traceThreshold, int stackThreshold,
      int appServerPort, Set<String> ignoredExceptions, boolean enableAppAutoName) {
    this.appName = appName;
    this.serverUrl = serverUrl;
    this.logLevel = logLevel;
    this.traceThreshold = traceThreshold;
    this.stackThreshold = stackThreshold;
    this.appServerPort = appServerPort;
    this.ignoredExceptions = ignoredExceptions;
    this.enableAppAutoName = enableAppAutoName;
  }

  public String getAppName() {
    return appName;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public int getTraceThreshold() {
    return traceThreshold;
  }

  public int getStackThreshold() {
    return stackThreshold;
  }

  public int getAppServerPort() {
    return appServerPort;
  }

  public Set<String> getIgnoredExceptions() {
    return ignoredExceptions;
  }

  public boolean isEnableAppAutoName() {
    return enableAppAutoName;
  }
}
