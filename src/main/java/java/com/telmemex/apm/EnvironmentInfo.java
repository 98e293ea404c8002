/*
 * Gathers facts about the JVM, operating system and host once, at construction, into a map that
 * writeJSONString writes out as one JSON object. Later updates to the app server name, version and
 * port go into the same map. Those updaters, portIsSet and writeJSONString all synchronize on the
 * instance, so output is never written while the map is being changed. The name and version are
 * also kept in volatile fields, so the getters can read them without the lock.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.config.AgentConfig;
import java.com.chronon.apm.libs.com.google.common.base.Joiner;
import java.com.chronon.apm.libs.com.google.common.collect.Maps;
import java.com.chronon.apm.libs.org.json.simple.JSONObject;
import java.com.chronon.apm.libs.org.json.simple.JSONStreamAware;
import java.com.chronon.apm.utils.AgentJarFile;
import java.com.chronon.apm.utils.Hostname;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class EnvironmentInfo implements JSONStreamAware {    
  /**
   * Matches one or more backslashes at the end of a string; for example -Dpath=C:\dir\ becomes
   * -Dpath=C:\dir.
   */
  private static final Pattern PATTERN_JSON_FIXER = Pattern.compile("\\\\+$");

  /**
   * Keyed by variable name; setting a name again overwrites its earlier value.
   */
  private final Map<String, Object> envMap = Maps.newHashMap();

  private volatile String appServerName;
  private volatile String appServerVersion;

  // package private
  EnvironmentInfo() {
    initEnvMap();
  }

  @SuppressWarnings("restriction")
  private void initEnvMap() {
    final OperatingSystemMXBean systemMXBean = ManagementFactory.getOperatingSystemMXBean();

    setEnvVar("cpuCount", systemMXBean.getAvailableProcessors());
    setEnvVar("arch", systemMXBean.getArch());
    setEnvVar("osVersion", systemMXBean.getVersion());
    setEnvVar("osName", systemMXBean.getName());

    setEnvVar("javaVendor", System.getProperty("java.vendor"));
    setEnvVar("javaVersion", System.getProperty("java.version"));
    setEnvVar("javaVMName", System.getProperty("java.vm.name"));
    setEnvVar("javaVMVersion", System.getProperty("java.vm.version"));

    // Names of all garbage collectors, joined with ", ".
    setEnvVar("gcNames", gcNames());

    setEnvVar("pid", fetchPID());

    setEnvVar("host", Hostname.getHostname());

    setEnvVar("agentVersion", AgentJarFile.getVersion());

    // A guess from system properties only; setAppServerInfo may later overwrite both this field
    // and the appServer entry.
    final String name = lookupAppServer();
    appServerName = name;

    setEnvVar("appServer", name);

    // Each JVM argument is kept in order, with any trailing backslashes stripped.
    final List<String> inputArguments = massageInputArgs(ManagementFactory.getRuntimeMXBean().getInputArguments());
    setEnvVar("jvmArgs", inputArguments);

    final MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    setEnvVar("heapInitialBytes", heapUsage.getInit());
    // Taken from MemoryUsage.getMax, which reports -1 when no maximum is defined.
    setEnvVar("heapMaxBytes", heapUsage.getMax());

    setPhysicalMemory(systemMXBean);

    // agent configuration

    final AgentConfig config = AgentConfig.INSTANCE;

    // Reads AgentConfig.INSTANCE, so that must be set before this object is constructed; a port of
    // zero or less is not recorded.
    setPort(config.getAppServerPort());
  }

  public synchronized boolean portIsSet() {
    return envMap.containsKey("port");
  }

  /**
   * The first positive port wins. For example, setPort(8080) then setPort(9090) keeps 8080, and
   * calls with zero or a negative number change nothing.
   */
  synchronized void setPort(int port) {
    if (port > 0) {
      if (!envMap.containsKey("port")) {
        setEnvVar("port", port);
        Log.logger.debug("DripStat - Setting port " + port);
      }
    }
  }

  /**
   * Tries the OS MXBean by reflection first, then /proc/meminfo, whose kB value is turned into
   * bytes, so systemRam is in bytes either way. If both fail, systemRam is left out.
   */
  private void setPhysicalMemory(final OperatingSystemMXBean mxBean) {
    // Get physical RAM size on a best-efforts basis next
    Long physMem = null;
    try {
      // IBM JVMs expose getTotalPhysicalMemory, others getTotalPhysicalMemorySize. Any reflective
      // failure, including a wrong return type, is swallowed and leaves physMem null.
      if (System.getProperty("java.vendor", "unknown").startsWith("IBM")) {
        physMem = getPhysicalMemoryFromBean(mxBean, "getTotalPhysicalMemory");
      } else {
        physMem = getPhysicalMemoryFromBean(mxBean, "getTotalPhysicalMemorySize");
      }
    } catch (final Exception e) {
      // ignore
    }
    if (physMem != null) {
      setEnvVar("systemRam", physMem);
      return;
    }

    // couldn't get from system MXBean
    // try from /proc/meminfo
    final int ramSize = fetchPhysicalMemorySize();
    if (ramSize > 0) {
      // Converts kB to bytes using long arithmetic so the result cannot overflow int; for example
      // 16384000 kB gives 16777216000 bytes.
      setEnvVar("systemRam", ramSize * 1024L);
    }

  }

  /**
   * Uses reflection to determine physical memory size
   */
  private static Long getPhysicalMemoryFromBean(final OperatingSystemMXBean bean, final String methodName)
      throws SecurityException, NoSuchMethodException,
      IllegalArgumentException, IllegalAccessException,
      InvocationTargetException {
    // getDeclaredMethod searches only the bean's runtime class, not its superclasses, and
    // setAccessible lets the call succeed even when the method or class is not public.
    final Method physicalMemMethod = bean.getClass().getDeclaredMethod(methodName);
    physicalMemMethod.setAccessible(true);
    return (Long) physicalMemMethod.invoke(bean);
  }

  private static String gcNames() {
    final List<String> names = new ArrayList<>();
    for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      names.add(gc.getName());
    }
    return Joiner.on(", ").join(names);
  }

  /**
   * The first property that is set wins, so the order matters. jboss.home is checked before
   * jboss.home.dir, so a JVM with both reports JBoss. If none of the properties is set, the result
   * is Unknown.
   */
  private static String lookupAppServer() {
    if (appServerCheck("com.sun.aas.installRoot")) {
      return "Glassfish";
    }

    if (appServerCheck("resin.home")) {
      return "Resin";
    }

    if (appServerCheck("org.apache.geronimo.base.dir")) {
      return "Apache Geronimo";
    }

    if (appServerCheck("weblogic.home")) {
      return "WebLogic";
    }

    if (appServerCheck("was.install.root")) {
      return "WebSphere";
    }

    if (appServerCheck("jboss.home")) {
      return "JBoss";
    }

    if (appServerCheck("jboss.home.dir")) {
      return "WildFly";
    }

    if (appServerCheck("catalina.home")) {
      return "Apache Tomcat";
    }

    if (appServerCheck("jetty.home")) {
      return "Jetty";
    }
    return "Unknown";
  }

  private static boolean appServerCheck(String property) {
    return System.getProperty(property) != null;
  }

  /**
   * Returns the MemTotal value in kB, or 0 if the file is missing, has no such line or cannot be
   * parsed. For example, the line "MemTotal:   16384000 kB" splits on whitespace into three parts,
   * and parts[1] gives 16384000.
   */
  private static int fetchPhysicalMemorySize() {
    try {
      final Scanner fileScanner;
      try {
        fileScanner = new Scanner(new FileReader("/proc/meminfo"));
      } catch (final FileNotFoundException e1) {
        return 0;
      }
      int systemRAM = 0;
      while (fileScanner.hasNextLine()) {
        final String line = fileScanner.nextLine();
        if (!line.contains("MemTotal:"))
          continue;
        final String[] parts = line.split("\\s+");
        if (parts.length > 1) {
          systemRAM = Integer.decode(parts[1]);// in kb
          break;
        }
      }
      fileScanner.close();
      return systemRAM;
    } catch (final Exception e) {
      return 0;
    }
  }

  /**
   * Overwrites the appServer entry guessed at construction and adds appServerVersion.
   */
  public synchronized void setAppServerInfo(String name, String version) {
    setEnvVar("appServer", name);
    setEnvVar("appServerVersion", version);
    appServerName = name;
    appServerVersion = version;
    Log.logger.debug("set app server info "+name + ' '+version);
  }

  public String getAppServerName() {
    return appServerName;
  }

  public String getAppServerVersion() {
    return appServerVersion;
  }

  private void setEnvVar(final String name, final Object value) {
    envMap.put(name, value);
  }

  /**
   * Builds a new list in the same order as the input.
   */
  private static List<String> massageInputArgs(List<String> inputArgs) {
    final List<String> fixed = new ArrayList<>(inputArgs.size());
    for (final String arg : inputArgs) {
      fixed.add(fixString(arg));
    }
    return fixed;
  }

  private static String fixString(final String arg) {
    // Fix escaping if the input argument ends with \
    return PATTERN_JSON_FIXER.matcher(arg).replaceAll("");
  }

  @Override
  public synchronized void writeJSONString(Writer out)
      throws IOException {
    // Writes under the instance lock, so setPort and setAppServerInfo cannot change the map
    // partway through.
    JSONObject.writeJSONString(envMap, out);
  }

  /**
   * Depends on the runtime name having the form pid@host; for example "1234@box" gives 1234. A
   * name without '@' makes substring throw, and a non-numeric prefix makes parseInt throw.
   */
  private static int fetchPID() {
    final String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
    final String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));
    return Integer.parseInt(pid);
  }
}
