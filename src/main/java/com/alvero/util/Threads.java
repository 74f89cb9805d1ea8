package com.alvero.util;

/**
 * A pause of the calling thread; an interrupt only ends it early, the caller's wait loop goes on.
 */
public final class Threads {
    public static void sleepQuietly(long millis) {
        try {
            // Thread.sleep clears the interrupt status, and it is not set again.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
