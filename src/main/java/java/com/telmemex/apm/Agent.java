/*
 * Starts the agent. premain turns off debug logging and calls init, which reads config.properties,
 * publishes the result as AgentConfig.INSTANCE, applies the log level and thresholds, starts the
 * ServiceManager services, registers a shutdown hook and starts the data sender. The order
 * matters: AgentConfig.INSTANCE must be set before ServiceManager.init, because constructing
 * EnvironmentService builds an EnvironmentInfo that reads the app server port from it.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.config.ConfigFileReader;
import java.com.chronon.apm.connection.DataSenderService;
import java.com.chronon.apm.poll.Poller;
import java.com.chronon.apm.poll.PollerFactory;
import java.com.chronon.apm.txn.Transaction;
import java.com.chronon.apm.txn.samplers.MostExpensiveTxn;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;

public class Agent {

  public static void premain(String agentArgs, Instrumentation inst) {
    Log.init(false);

    init(inst);
  }

  /**
   * Main method of agent. should typically be called from "agentmain" or
   * "premain" methods.
   *
   * @param inst
   *          The instance of Instrumentation passed to the agent
   */
  public static void init(Instrumentation inst) {
    Log.logger.info("starting DripStat version " + AgentJarFile.getVersion());
    final ConfigFileReader configFileReader = new ConfigFileReader();
    final AgentConfig agentConfig = configFileReader
        .readConfigFile(getConfigFileLocation());
    // A null config stops startup before any service, hook or sender is created, so only the
    // logging set up in premain is in place.
    if (agentConfig == null) {
      Log.logger.fatal("Couldn't create valid configuration. Stopping DripStat Agent.");
      return;
    }

    AgentConfig.INSTANCE = agentConfig;

    Log.setLogLevel(agentConfig.getLogLevel());

    MostExpensiveTxn.setThreshold(agentConfig.getTraceThreshold());

    Transaction.setStackThreshold(agentConfig.getStackThreshold());

    ServiceManager.INSTANCE.init(inst, agentConfig);

    // On JVM exit the hook runs ServiceManager.shutDown, which stops transaction stats processing.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        ServiceManager.INSTANCE.shutDown();

      }
    }, "DripStat Shutdown Hook"));

    // Runs last, after the services exist, so the sender starts with configuration and services
    // already in place.
    Poller poller = PollerFactory.createPoller();
    DataSenderService senderService = new DataSenderService(poller,
        agentConfig);
    senderService.initDataSender();
  }

  /**
   * In debug mode the config comes from a classpath resource. If its URL cannot become a URI, the
   * error is logged and the method falls through to the file beside the jar.
   */
  private static File getConfigFileLocation() {
    if (Log.DEBUG_MODE) {
      // debugging
      final URL url = Agent.class.getResource("/com/apmagent/test/config.properties");
      try {
        return new File(url.toURI());
      } catch (URISyntaxException e) {
        Log.exception(e);
      }
    }

    // running

    return new File(AgentJarFile.getJarLocation().getParent(), "config.properties");
  }

}
