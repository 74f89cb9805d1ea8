package com.alvero.i;

/**
 * A pause of the calling thread, under the name ProfileServerTask (007) uses; an interrupt only
 * ends it early, the caller's wait loop goes on.
 */
public final class ai {
    public static void z(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
