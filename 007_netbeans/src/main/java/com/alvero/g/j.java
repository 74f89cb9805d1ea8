package com.alvero.g;

import com.alvero.ideplugin.IdeLogger;

/**
 * Reports a throwable to the plug-in's log, under the name ProfileServerTask (007) uses.
 */
public final class j {
    public static void a(Throwable t) {
        IdeLogger.logThrowable(t);
    }
}
