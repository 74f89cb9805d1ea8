/*
 * Keeps one string of externalized profiler options in the module's NetBeans preferences node,
 * read and written through static accessors under the PROP_OPTIONS key.
 */
package com.alvero.plugin.netbeans69.settings;

import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

/**
 * Settings wrapper using the Java Preferences API.
 */
public final class AlveRoProfilerSettings2 {

  public static final String PROP_OPTIONS = "externalizedOptions";

  /**
   * Constructing an instance overwrites any stored options with an empty string.
   */
  public AlveRoProfilerSettings2() {
    setExternalizedOptions("");
  }

  public static Preferences getPreferences() {
    return NbPreferences.forModule(AlveRoProfilerSettings2.class);
  }

  public static String displayName () {
    return "AlveRo Java Profiler Settings";
  }

  public static String getExternalizedOptions() {
    return getPreferences().get(PROP_OPTIONS, "");
  }

  public static void setExternalizedOptions(String options) {
    getPreferences().put(PROP_OPTIONS, options);
  }
}
