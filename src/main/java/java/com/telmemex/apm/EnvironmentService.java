/*
 * A collector that takes the server-info string reported by the app server, parses out a name and
 * version, and stores them in its EnvironmentInfo. Storing them sets a flag to send.
 * afterPollCycle sends the pair through DataSenderService and sets the flag again if sending
 * fails, so the next cycle retries. pollCycle does no work.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.collectors.DataCollector;
import java.com.chronon.apm.connection.DataSenderService;

public class EnvironmentService extends DataCollector{

  private static final String WILDFLY_STR = "WildFly ";
  private final EnvironmentInfo environmentInfo;

  /**
   * Set by setServerInfo for any non-null string, even when neither format matches and nothing is
   * stored.
   */
  private volatile boolean serverInfoSet;
  private volatile boolean needToSendData;

  public EnvironmentService() {
    environmentInfo = new EnvironmentInfo();
  }


  public EnvironmentInfo getEnvironmentInfo() {
    return environmentInfo;
  }

  public boolean isServerInfoSet() {
    return serverInfoSet;
  }

  /**
   * Accepts the form "Name/1.0", which must split on "/" into exactly two parts. Otherwise a
   * string starting with "WildFly " is split on spaces, so "WildFly 1.0 extra" gives WildFly and
   * 1.0. Any other string is ignored, apart from setting serverInfoSet.
   */
  public void setServerInfo(final String serverInfo) {
    if (serverInfo == null) return;
    serverInfoSet = true;
    final String[] info = serverInfo.split("/");
    if (info.length == 2) {
      final String appServer = info[0];
      final String appServerVersion = info[1];
      setAppServerData(appServer, appServerVersion);
    }
    else if (serverInfo.startsWith(WILDFLY_STR)){
      final String[] split = serverInfo.split(" ");
      if (split.length >= 2) {
        final String appServer = split[0];
        final String version = split[1];
        setAppServerData(appServer, version);
      }
    }
  }

  public void setAppServerPort(int port) {
    environmentInfo.setPort(port);
  }

  private void setAppServerData(String appServer, String appServerVersion) {
    environmentInfo.setAppServerInfo(appServer, appServerVersion);
    needToSendData = true;
  }

  @Override
  protected void pollCycle() {
    // nothing to do
  }


  @Override
  public boolean afterPollCycle(DataSenderService dataSenderService) {
    // Returns true when there is nothing to send.
    boolean success = true;
    if (needToSendData) {
      // Cleared before the send, so data set during the send is sent on the next cycle.
      needToSendData = false;
      success = dataSenderService.sendAppServerData(environmentInfo.getAppServerName(), environmentInfo.getAppServerVersion());
      if (!success) {
        needToSendData = true;
      }
    }
    return success;
  }
}
