/*
 * Builds the JVM "-agentpath:" argument that loads the profiler agent into a launched application.
 * create reads the IDE integration config for the agent library path, launcher path and plugin
 * server port, and builds a short-lived instance from them. buildAgentPath then joins the library
 * path with a comma-separated option list that buildOptions derives from the AgentSettings flag
 * bits. File paths and the session name are passed through quote, which hex-encodes any value
 * containing characters outside a small set.
 */
package com.alvero.launcher;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.util.Preconditions;
import com.alvero.util.Strings;

public final class AgentPathBuilder {

  /**
   * Two identity-compared markers: ESCAPED backslash-escapes spaces in the library path on
   * non-Windows systems, and PLAIN leaves the path unchanged.
   */
  public static final class PathKind {
    private PathKind() {
    }

    public static final PathKind ESCAPED = new PathKind();
    public static final PathKind PLAIN = new PathKind();
  }

  private final AgentSettings settings;
  private final String sessionName;
  private final String uiPath;
  private final String agentPath;
  private final int idePort;

  private AgentPathBuilder(
      AgentSettings settings, String sessionName, String uiPath, String agentPath, int idePort) {
    Preconditions.checkNotNull(sessionName);
    Preconditions.checkNotNull(settings);
    Preconditions.checkNotNull(agentPath);
    this.settings = settings;
    this.sessionName = sessionName;
    this.uiPath = uiPath;
    this.agentPath = agentPath;
    this.idePort = idePort;
  }

  /**
   * Only the library path is escaped; the option list after "=" is not, because buildOptions
   * already quotes the values that could contain spaces.
   */
  private String buildAgentPath(PathKind kind) {
    Preconditions.checkNotNull(kind);

    String ap = agentPath;

    // For example, "/opt/my lib/agent.so" becomes "/opt/my\ lib/agent.so" for ESCAPED on a
    // non-Windows system.
    if (kind == PathKind.ESCAPED && !com.alvero.ProfilerEnv.isWindows)
      ap = Strings.replace(ap, " ", "\\ ");

    return "-agentpath:" + ap + "=" + buildOptions();
  }

  // ----- internal implementation

  private static void appendOption(StringBuffer sb, String option) {
    // A comma is added only between options, so the result never starts with a comma.
    if (sb.length() != 0)
      sb.append(',');
    sb.append(option);
  }

  private String buildOptions() {
    StringBuffer buf = new StringBuffer(128);

    // The allocation sub-options are written only when the allocation bit is set, even if their
    // own enable flags are true.
    if (settings.hasFlag(AgentSettings.FLAG_ALLOCATION_RECORDING)) {
      if (settings.allocSettings.recordEachEnabled)
        appendOption(buf, "alloceach=" + settings.allocSettings.recordEach);
      if (settings.allocSettings.sizeLimitEnabled)
        appendOption(buf, "allocsizelimit=" + settings.allocSettings.sizeLimit);
    }

    if (settings.hasFlag(AgentSettings.FLAG_CPU_PROFILING)) {
      // Tracing also passes the filters file; sampling passes neither, and the wall-time file is
      // written in both cases.
      if (settings.hasFlag(AgentSettings.FLAG_USE_TRACING)) {
        appendOption(buf, "tracing");
        appendOption(buf, "filters=" + quote(com.alvero.ProfilerEnv.filtersFile.getAbsolutePath()));
      } else
        appendOption(buf, "sampling");
      appendOption(buf, "walltimespec=" + quote(com.alvero.ProfilerEnv.wallTimeFile.getAbsolutePath()));

      if (!settings.hasFlag(AgentSettings.FLAG_J2EE))
        appendOption(buf, "noj2ee");
    }

    if (settings.hasFlag(AgentSettings.FLAG_ENABLE_MONITORS))
      appendOption(buf, "monitors");

    // The user's extra options go in verbatim, unquoted, so they may themselves hold several
    // comma-separated options.
    if (settings.additionalOptions.length() > 0)
      appendOption(buf, settings.additionalOptions);

    appendOption(buf, "sessionname=" + quote(sessionName));

    // The UI path and IDE port are passed together, and only when the UI should launch and a
    // launcher path is known.
    if (settings.launchUi && uiPath != null) {
      appendOption(buf, "profileruipath=" + quote(uiPath));
      appendOption(buf, "ideport=" + idePort);
    }

    return buf.toString();
  }

  /**
   * Returns text unchanged when it needs no quoting; otherwise it returns "YJPQUOTED" plus two
   * lowercase hex digits per UTF-8 byte. For example, "my app" becomes "YJPQUOTED6d7920617070".
   */
  public static String quote(String text) {
    if (!needsQuoting(text))
      return text;
    StringBuffer result = new StringBuffer();
    byte[] bytes = Strings.toUtf8Bytes(text);
    result.append("YJPQUOTED");
    for (int i = 0; i < bytes.length; i++) {
      // "& 255" turns the signed byte into 0..255, and single-digit results are zero-padded; for
      // example, byte 0x0a gives "a", which is written as "0a".
      String s = Integer.toString(bytes[i] & 255, 16);
      if (s.length() == 1) result.append('0');
      result.append(s);
    }
    return result.toString();
  }

  /**
   * Returns true at the first character outside letters, digits, '.', '/', '-' and '_'; an empty
   * string returns false and is passed through unquoted.
   */
  static boolean needsQuoting(String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '.' || c == '/' || c == '-' || c == '_' ||
          c >= 'a' && c <= 'z' ||
          c >= 'A' && c <= 'Z' ||
          c >= '0' && c <= '9') continue;
      return true;
    }
    return false;
  }

  // ----- public interface

  public static String create(AgentSettings settings, String sessionName, PathKind kind) {
    Preconditions.checkNotNull(settings);

    final IdeIntegrationConfig env = IdeIntegrationConfig.loadConfig();
    final AgentPathBuilder instance = new AgentPathBuilder(
        settings,
        sessionName,
        env.getLauncherPath(),
        env.getAgentLibraryPath(settings.use64Bit),
        PluginServer.getPort());
    return instance.buildAgentPath(kind);
  }
}
