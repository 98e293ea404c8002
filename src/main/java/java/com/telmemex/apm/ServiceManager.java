/*
 * A singleton that holds the agent's services. The getters return null until init runs, and init
 * needs AgentConfig.INSTANCE already set. init builds the environment service, then the jar-info
 * collector and the class-loader extractor that feeds it, then the instrumentation and retransform
 * services, each given the Instrumentation. It finishes by starting transaction stats processing.
 * shutDown stops only the stats processing and logs that it is shutting down.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.instrument.InstrumentationService;
import java.com.chronon.apm.instrument.RetransformService;
import java.com.chronon.apm.jarinfo.ClsLoaderJarInfoExtractor;
import java.com.chronon.apm.jarinfo.JarInfoCollectorService;
import java.com.chronon.apm.txn.TxnStatsProcessService;
import java.lang.instrument.Instrumentation;

public class ServiceManager {

  public final static ServiceManager INSTANCE = new ServiceManager();
  private InstrumentationService instrumentationService;
  private RetransformService retransformService;
  private volatile JarInfoCollectorService jarInfoCollectorService;
  private volatile ClsLoaderJarInfoExtractor classloaderJarExtractor;
  private volatile EnvironmentService environmentService;

  private ServiceManager() {
    // Prevent external instantiation
  }

  public void init(final Instrumentation inst, AgentConfig agentConfig) {

    // Created first; its EnvironmentInfo reads AgentConfig.INSTANCE during construction.
    environmentService = new EnvironmentService();

    jarInfoCollectorService = new JarInfoCollectorService();
    // The extractor is handed the collector, so the collector must be created first.
    classloaderJarExtractor = new ClsLoaderJarInfoExtractor(jarInfoCollectorService);
    classloaderJarExtractor.init(inst);

    instrumentationService = new InstrumentationService();
    instrumentationService.init(inst);


    retransformService = new RetransformService();
    retransformService.init(inst);

    TxnStatsProcessService.init(agentConfig);
  }

  /**
   * Other services are left as they are; only transaction stats processing is stopped.
   */
  public void shutDown() {
    TxnStatsProcessService.shutDown();

    Log.logger.info("Shutting down");
  }

  public RetransformService getRetransformService() {
    return retransformService;
  }

  public EnvironmentService getEnvironmentService() {
    return this.environmentService;
  }

  public InstrumentationService getInstrumentationService() {
    return this.instrumentationService;
  }


  public JarInfoCollectorService getJarInfoCollectorService() {
    return this.jarInfoCollectorService;
  }

  public ClsLoaderJarInfoExtractor getClassloaderJarExtractor() {
    return classloaderJarExtractor;
  }

}
