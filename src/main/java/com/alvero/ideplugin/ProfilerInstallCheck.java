/*
 * Checks that the profiler is installed well enough to launch from the IDE. diagnoseInstallation
 * returns null when everything passes, or else a user-facing message for the first problem found.
 * The checks run in order: the IDE configuration loads, every configured agent library path
 * exists, and the profiler directory is a directory.
 */
package com.alvero.ideplugin;

import com.alvero.config.IdeConfig;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public final class ProfilerInstallCheck {
  @Nullable
  public static String diagnoseInstallation() {
    IdeConfig ideConfig = IdeConfig.load();
    // A null result from IdeConfig.load is reported as a missing or obsolete settings file.
    if (ideConfig == null) {
      return "No valid Acme Perf Studio plugin configuration settings are found:\nfile " + IdeConfig.SETTINGS_FILE.getAbsolutePath() + " is missing or is obsolete\n \nTo solve the problem:\n1) Launch " + "Acme Perf Studio" + "\n2) Run \"Profile | Profile from within the IDE...\"";
    } else {
      for(String path : ideConfig.getAgentPaths().values()) {
        String error = checkAgentLibrary(path);
        // The first missing agent library ends the check, so later paths are not reported.
        if (error != null) {
          return error;
        }
      }

      String profilerDir = ideConfig.profilerDir;
      if (!(new File(profilerDir)).isDirectory()) {
        return "Cannot launch Acme Perf Studio:\nProfiler directory " + profilerDir + " does not exist.\n \nTo solve the problem:\n1) Make sure " + "Acme Perf Studio" + " is properly installed\n2) Launch " + "Acme Perf Studio" + "\n3) Run \"Profile | Profile from within the IDE...\"";
      } else {
        return null;
      }
    }
  }

  @Nullable
  private static String checkAgentLibrary(String path) {
    File agentFile = new File(path);
    if (!agentFile.exists()) {
      return "\nProfiler agent library not found: " + agentFile.getAbsolutePath() + "\n \nTo solve the problem:\n1) Make sure " + "Acme Perf Studio" + " is properly installed\n2) Launch " + "Acme Perf Studio" + "\n3) Run \"Profile | Profile from within the IDE...\"";
    } else {
      return null;
    }
  }
}
