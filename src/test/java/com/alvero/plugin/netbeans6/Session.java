package com.alvero.plugin.netbeans6;

import com.alvero.plugin.netbeans70.IdeSession;

import stubs.ide.Ide;

/**
 * The IDE stand-in with the NetBeans 6 module loaded.
 */
public final class Session {
    public static Ide start() throws Exception {
        // Starts the IDE with the NetBeans 6 module's manifest.
        return IdeSession.start("com/alvero/plugin/netbeans6/manifest.mf");
    }

    /** The actions of the file's popup menu. */
    static String popup(String file) throws Exception {
        int mark = IdeSession.mark();
        IdeSession.start().run("popup " + file);
        String printed = IdeSession.await(mark, "popup: ");
        // Skips the 7 characters of "popup: ", leaving the comma-separated list of actions.
        return printed.substring(printed.indexOf("popup: ") + 7).trim();
    }
}
