/*
 * Checks that the IDE integration can launch the profiler, returning a user-facing message for the
 * first problem found, or null when all checks pass. The checks run in this order: a loaded and
 * configured integration, the 32-bit agent library, the 64-bit agent library, and the launcher
 * executable.
 */
package com.alvero.launcher;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.util.Preconditions;

import java.io.File;

public final class LaunchChecker {

  public static String diagnose() {
    final IdeIntegrationConfig env = IdeIntegrationConfig.loadConfig();
    if (env == null || !env.isConfigured())
      return
        "No valid " + "Acme Analyzer" + " plugin configuration settings are found:\n" +
            "file " + IdeIntegrationConfig.configFile.getAbsolutePath() + " is missing or is obsolete\n" +
            " \n" +
            "To solve the problem:\n" +
            "1) Launch " + "Acme Analyzer" + "\n" +
            "2) Run \"Tools | Integrate with IDE...\"";

    // Both agent libraries must exist, whatever bitness the settings choose.
    String s = checkAgentLibrary(env, false);
    if (s != null)
      return s;

    s = checkAgentLibrary(env, true);
    if (s != null)
      return s;

    String executable = env.getLauncherPath();
    Preconditions.checkNotNull(executable);
    if (!new File(executable).exists())
      return
          "Cannot launch " + "Acme Analyzer" + ":\n" +
              "Profiler executable " + executable + " not found.\n" +
              " \n" +
              "To solve the problem:\n" +
              "1) Make sure " + "Acme Analyzer" + " is properly installed\n" +
              "2) Launch " + "Acme Analyzer" + "\n" +
              "3) Run \"Tools | Integrate with IDE...\"";

    return null;
  }

  /**
   * Returns null when the library file for the given bitness exists; otherwise it returns a
   * message that begins with a line break.
   */
  private static String checkAgentLibrary(final IdeIntegrationConfig env, boolean use64bit) {
    File f = new File(env.getAgentLibraryPath(use64bit));
    if (!f.exists())
      return
          "\nProfiler agent library not found: " + f.getAbsolutePath() + "\n" +
              " \n" +
              "To solve the problem:\n" +
              "1) Make sure " + "Acme Analyzer" + " is properly installed\n" +
              "2) Launch " + "Acme Analyzer" + "\n" +
              "3) Run \"Tools | Integrate with IDE...\"";
    return null;
  }

}
