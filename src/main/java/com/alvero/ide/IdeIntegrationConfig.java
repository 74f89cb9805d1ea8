/*
 * Stores the IDE integration settings, an agent library path and a flag for whether to ask the
 * user about bitness, in a properties file in the profiler directory. An instance comes from
 * loadConfig, which reads that file, or from the constructor, after which saveConfig writes it.
 * The launcher path is derived from the agent path by climbing two directories and naming the
 * platform's launcher. The static shouldAskBitness caches its first answer in a static field that
 * saveConfig does not reset.
 */
package com.alvero.ide;

import com.alvero.ProfilerEnv;
import com.alvero.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class IdeIntegrationConfig {
  public static final File configFile = new File(ProfilerEnv.yjpDir, "ide-integration.config");

  private final String agentPath;
  private final boolean shouldAskForBitness;

  private static Boolean cachedBitnessAsk;

  public IdeIntegrationConfig(String agentPath, boolean shouldAskForBitness) {
    this.agentPath = agentPath;
    this.shouldAskForBitness = shouldAskForBitness;
  }

  /**
   * Always starts from the 32-bit form of the agent path. For example,
   * "/opt/p/bin/linux-x86-64/libyjpagent.so" becomes ".../linux-x86-32/libyjpagent.so"; its parent
   * is linux-x86-32 and the grandparent is bin, so the result is bin/yjp.sh. Returns null when the
   * path has fewer than two parent levels.
   */
  public String getLauncherPath() {
    String agentPath = getAgentLibraryPath(false);
    File libFile = new File(agentPath);
    File binDir = libFile.getParentFile();
    if (binDir == null) {
      return null;
    }
    File launchDir = binDir.getParentFile();
    if (launchDir == null) {
      return null;
    }
    File launcherFile = new File(launchDir, ProfilerEnv.isWindows ? "yjp.exe" : "yjp.sh");
    try {
      // The canonical form resolves ".." and links; if that I/O fails, the absolute path is
      // returned instead.
      return launcherFile.getCanonicalPath();
    } catch (Exception e) {
      return launcherFile.getAbsolutePath();
    }
  }

  /**
   * Swaps only the bitness directory and file fragment of the opposite width, leaving other paths
   * to Strings.replace. On Windows, slashes are first turned into backslashes so that paths
   * written with either separator match.
   */
  public String getAgentLibraryPath(boolean is64Bit) {
    if (ProfilerEnv.isWindows) {
      if (is64Bit) {
        return Strings.replace(agentPath.replace('/', '\\'), "win32\\yjpagent.dll", "win64\\yjpagent.dll");
      } else {
        return Strings.replace(agentPath.replace('/', '\\'), "win64\\yjpagent.dll", "win32\\yjpagent.dll");
      }
    } else {
      if (is64Bit) {
        return Strings.replace(agentPath, "-32/libyjpagent.so", "-64/libyjpagent.so");
      } else {
        return Strings.replace(agentPath, "-64/libyjpagent.so", "-32/libyjpagent.so");
      }
    }
  }

  /**
   * Reads the saved file rather than any instance, and answers false when the file is missing,
   * unreadable or lacks an agent path.
   */
  public static boolean is64BitAgentConfigured() {
    IdeIntegrationConfig config;
    try {
      config = loadConfig();
      if (config == null) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    String agentPath = config.agentPath;
    if (agentPath == null) {
      return false;
    }
    if (ProfilerEnv.isWindows) {
      return agentPath.replace('/', '\\').contains("win64\\yjpagent.dll");
    } else {
      return agentPath.contains("-64/libyjpagent.so");
    }
  }

  /**
   * Mac never asks. The first answer is cached for the JVM's lifetime, and a missing config means
   * ask.
   */
  public static boolean shouldAskBitness() {
    if (ProfilerEnv.isMac) {
      return false;
    }

    if (cachedBitnessAsk != null) {
      return cachedBitnessAsk;
    }

    IdeIntegrationConfig config = null;
    try {
      config = loadConfig();
    } catch (Exception e) {
      // ignore
    }

    boolean res = config != null ? config.shouldAskForBitness : true;
    cachedBitnessAsk = res;
    return res;
  }

  public boolean isConfigured() {
    return agentPath != null && getLauncherPath() != null;
  }

  /**
   * Only the literal value "false" turns off the bitness question, so a missing or misspelled key
   * means true. A missing or unreadable file yields null.
   */
  public static IdeIntegrationConfig loadConfig() {
    Properties props = new Properties();
    try {
      FileInputStream is = new FileInputStream(configFile);
      try {
        props.load(is);
        try {
          return new IdeIntegrationConfig(props.getProperty("agent-path"),
              !"false".equals(props.getProperty("should-ask-for-bitness")));
        } catch (Exception e) {
          // invalid config
          return null;
        }
      } finally {
        is.close();
      }
    } catch (IOException e) {
      // config doesn't exist or unreadable
      return null;
    }
  }

  /**
   * Refuses to write unless an agent path is set and a launcher path can be derived. It overwrites
   * the whole file, storing no header comment.
   */
  public void saveConfig() throws IOException {
    if (!isConfigured()) {
      throw new IllegalStateException();
    }
    Properties props = new Properties();
    props.setProperty("agent-path", agentPath);
    props.setProperty("should-ask-for-bitness", shouldAskForBitness ? "true" : "false");

    FileOutputStream os = new FileOutputStream(configFile);
    try {
      props.store(os, null);
    } finally {
      os.close();
    }
  }
}
