/*
 * Holds the agent's shared log4j logger, from a bundled copy of log4j, and sets up its appenders.
 * init decides where output goes. In normal mode it writes to a rolling file in a logs directory
 * beside the agent jar and to the console. In debug mode it writes to the console only. The helper
 * methods add the prefix "DripStat - " to each message.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.libs.org.apache.log4j.ConsoleAppender;
import java.com.chronon.apm.libs.org.apache.log4j.Level;
import java.com.chronon.apm.libs.org.apache.log4j.Logger;
import java.com.chronon.apm.libs.org.apache.log4j.PatternLayout;
import java.com.chronon.apm.libs.org.apache.log4j.RollingFileAppender;
import java.com.chronon.apm.libs.org.apache.log4j.helpers.LogLog;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.io.IOException;

public class Log {

  private static final String LOG_FILENAME = "dripstat.log";
  private static final int MAX_LOG_BACKUP_FILES = 10;
  private static final String MAX_LOG_FILE_SIZE = "1024KB";// 1MB
  public static final Logger logger;
  static {
    // log4j's own diagnostic output is silenced only while the logger is looked up, then turned
    // back on.
    LogLog.setQuietMode(true);
    logger = Logger.getLogger(Log.class);
    LogLog.setQuietMode(false);
  }

  /**
   * Also read by Agent to decide where the config file is loaded from.
   */
  public static volatile boolean DEBUG_MODE;

  public static void init(boolean debugMode) {
    DEBUG_MODE = debugMode;
    try {
      if (DEBUG_MODE) {
        configureDebug();
      } else {
        configure(new File(AgentJarFile.getJarLocation().getParentFile(), "logs"));
      }

    } catch (final IOException e) {
      // An IOException whose message starts with this text is swallowed; any other IOException has
      // its stack trace printed.
      if (!e.getMessage().startsWith(
          "org.apache.log4j.ConsoleAppender cannot be cast to  java.com.")) {
        e.printStackTrace();
      }
    }
  }

  public static void setLogLevel(final String logLevel) {
    // An empty string leaves the level unchanged. log4j's Level.toLevel maps any name it does not
    // recognise to DEBUG.
    if (!logLevel.isEmpty()) {
      final Level level = Level.toLevel(logLevel);
      logger.setLevel(level);
    }
  }

  private static void configure(final File logDir) throws IOException {
    logDir.mkdirs();
    // A failure to create the directory is only reported. Creating the file appender can still
    // throw an IOException, which init handles.
    if (!logDir.isDirectory()) {
      System.err.println("DripStat Error: Could not create logs directory");
    }

    final File logFile = new File(logDir, LOG_FILENAME);
    final PatternLayout pl = new PatternLayout("%d{ISO8601} [%t] %p  %x - %m%n");
    // The file is appended to and rolls over at 1024KB, keeping up to 10 backups.
    final RollingFileAppender rfp = new RollingFileAppender(pl, logFile.getCanonicalPath(), true);
    rfp.setMaxBackupIndex(MAX_LOG_BACKUP_FILES);
    rfp.setMaxFileSize(MAX_LOG_FILE_SIZE);

    logger.addAppender(rfp);
    // Each call adds appenders, so calling init twice would log every line twice.
    logger.addAppender(new ConsoleAppender(pl));
  }

  private static void configureDebug() {
    final PatternLayout pl = new PatternLayout("%d{ISO8601} [%t] %p  %x - %m%n");
    logger.addAppender(new ConsoleAppender(pl));
  }

  public static void info(final String msg) {
    logger.info("DripStat - " + msg);
  }

  public static void debug(final String msg) {
    logger.debug("DripStat - " + msg);
  }

  public static void warn(final String msg) {
    logger.warn("DripStat - " + msg);
  }

  public static void warn(final String msg, final Exception e) {
    logger.warn("DripStat - " + msg, e);
  }

  public static void printBig(final String msg) {
    System.out.println("############################################");
    System.out.println("DRIPSTAT - ########################## " + msg);
    System.out.println("############################################");
  }

  public static void exception(final Throwable e) {
    // Logs the throwable's message as the error text, followed by its stack trace.
    logger.error(e.getMessage(), e);
  }
}
