package com.alvero.plugin.netbeans70.settings;

import org.openide.util.NbPreferences;

/**
 * The profiler options as one stored string, in this module's preferences.
 */
public final class AlveRoProfilerSettings2 {

    private static final String PROP_OPTIONS = "externalizedOptions";

    /**
     * Empty when nothing has been stored.
     */
    public static String getExternalizedOptions() {
        return NbPreferences.forModule(AlveRoProfilerSettings2.class).get(PROP_OPTIONS, "");
    }

    public static void setExternalizedOptions(String options) {
        NbPreferences.forModule(AlveRoProfilerSettings2.class).put(PROP_OPTIONS, options);
    }
}
