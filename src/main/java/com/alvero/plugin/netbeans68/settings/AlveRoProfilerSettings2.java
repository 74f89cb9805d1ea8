package com.alvero.plugin.netbeans68.settings;

import org.openide.util.NbPreferences;

/**
 * The profiler options (the text of launcher.AgentSettings) as one stored string, in this module's
 * preferences; empty when nothing is stored.
 */
public final class AlveRoProfilerSettings2 {
  public static String getExternalizedOptions() {
    return NbPreferences.forModule(AlveRoProfilerSettings2.class).get("externalizedOptions", "");
  }

  public static void setExternalizedOptions(String options) {
    NbPreferences.forModule(AlveRoProfilerSettings2.class).put("externalizedOptions", options);
  }
}
