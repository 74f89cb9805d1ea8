/*
 * Collects a project name and a JVM version from text commands, one command per call to
 * handleCommand. takeSettings then hands both values out as a ProjectInfo and clears them for the
 * next round.
 */
package com.alvero.ideplugin;

import com.alvero.util.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdeCommandParser {
  @NotNull
  private String projectName = "";
  @NotNull
  private String jvmVersion = "";

  @Nullable
  public String handleCommand(@NotNull String command) {
    // Matching is by exact prefix, including the trailing space. Any other command returns null so
    // the caller can treat it as unhandled.
    if (command.startsWith("set_ide_project_name ")) {
      this.projectName = Strings.removePrefix(command, "set_ide_project_name ");
      return "OK";
    }

    if (command.startsWith("set_jvm_version_number ")) {
      this.jvmVersion = Strings.removePrefix(command, "set_jvm_version_number ");
      return "OK";
    }

    return null;
  }

  @NotNull
  public ProjectInfo takeSettings() {
    ProjectInfo settings = new ProjectInfo(this.projectName, this.jvmVersion);
    // Resetting to "" means a second take without new commands yields empty values.
    this.projectName = "";
    this.jvmVersion = "";
    return settings;
  }
}
