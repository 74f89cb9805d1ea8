package com.alvero.agent;

import com.alvero.ProfilerEnv;
import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.ide.PluginServer;
import com.alvero.util.Preconditions;
import com.alvero.util.Strings;

/**
 * Builds command line string that could be passed to JVM to enable profiler agent.
 */
public final class AgentCommandBuilder {
  private final String sessionName;
  private final String profileUiPath;
  private final int idePort;
  private final AgentOptions options;
  private final String agentPath;

  /**
   * @param profileUiPath maybe null
   */
  private AgentCommandBuilder(AgentOptions agentOptions, String sessionName, String profileUiPath, String agentPath, int port) {
    Preconditions.checkNotNull(sessionName);
    Preconditions.checkNotNull(agentOptions);
    Preconditions.checkNotNull(agentPath);

    this.options = agentOptions;
    this.sessionName = sessionName;
    this.profileUiPath = profileUiPath;
    this.agentPath = agentPath;
    this.idePort = port;
  }

  private String buildAgentPath(Target targetType) {
    Preconditions.checkNotNull(targetType);

    String libName = agentPath;
    // spaces in the path are escaped for local targets outside Windows
    if (targetType == Target.LOCAL && !ProfilerEnv.isWindows) {
      libName = Strings.replaceAll(libName, " ", "\\" + " ");
    }

    return "-agentpath:" + libName + "=" + buildOptions();
  }

  private static void appendOption(StringBuffer target, String option) {
    if (target.length() != 0) target.append(',');
    target.append(option);
  }

  /**
   * flags is read as bit flags: 2 adds allocation options, 4 adds CPU options (8 chooses
   * tracing over sampling), 0x20 clear adds noj2ee, and 0x80 adds monitors. The default 4 gives
   * "sampling,walltimespec=...,noj2ee".
   */
  private String buildOptions() {
    StringBuffer result = new StringBuffer(128);

    if ((options.flags & 2L) != 0) {
      if (options.allocationOptions.recordEachEnabled) {
        appendOption(result, "alloceach=" + options.allocationOptions.recordEach);
      }
      if (options.allocationOptions.sizeLimitEnabled) {
        appendOption(result, "allocsizelimit=" + options.allocationOptions.sizeLimit);
      }
    }

    if ((options.flags & 4L) != 0) {
      if ((options.flags & 8L) != 0) {
        appendOption(result, "tracing");
        appendOption(result, "filters=" + quote(ProfilerEnv.filtersFile.getAbsolutePath()));
      } else {
        appendOption(result, "sampling");
      }
      appendOption(result, "walltimespec=" + quote(ProfilerEnv.wallTimeFile.getAbsolutePath()));
      if ((options.flags & 0x20L) == 0) {
        appendOption(result, "noj2ee");
      }
    }

    if ((options.flags & 0x80L) != 0) {
      appendOption(result, "monitors");
    }

    if (options.snapshotsDir != null && options.snapshotsDir.length() > 0) {
      appendOption(result, "dir=" + quote(options.snapshotsDir));
    }

    // additionalOptions is added whole, so it may hold several comma-separated options.
    if (options.additionalOptions.length() > 0) appendOption(result, options.additionalOptions);

    appendOption(result, "sessionname=" + quote(sessionName));

    // The UI path and the IDE port are added only together.
    if (options.launchUi && profileUiPath != null) {
      appendOption(result, "profileruipath=" + quote(profileUiPath));
      appendOption(result, "ideport=" + idePort);
    }

    return result.toString();
  }

  /**
   * Quotes the name as the hex of its UTF-8 bytes so it can be used in the agent options string.
   */
  public static String quote(String name) {
    StringBuffer result = new StringBuffer();
    byte[] bytes = Strings.toUtf8Bytes(name);
    result.append("YJPQUOTED");
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xFF;
      String hex = Integer.toString(v, 16);
      if (hex.length() == 1) result.append('0');
      result.append(hex);
    }
    return result.toString();
  }

  /**
   * @return command line string that could be passed to JVM to enable profiler agent
   */
  public static String create(AgentOptions options, String sessionName, Target targetType) {
    Preconditions.checkNotNull(options);

    IdeIntegrationConfig agentLocator = IdeIntegrationConfig.loadConfig();
    return new AgentCommandBuilder(options, sessionName, agentLocator.getLauncherPath(),
        agentLocator.getAgentLibraryPath(options.use64BitJre), PluginServer.getPort()).buildAgentPath(targetType);
  }

  /**
   * Targets are compared by identity, so only LOCAL and REMOTE exist.
   */
  public static final class Target {
    private Target() {
    }

    public static final Target LOCAL = new Target();
    public static final Target REMOTE = new Target();
  }
}
