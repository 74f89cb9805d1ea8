package com.alvero.plugin.netbeans69;

/**
 * ProfilerWrapper's lookup patch and flag as ProfileServerTask uses them: install() puts the
 * wrapper in the lookup; while delegating is false the wrapper answers for the IDE's profiler.
 */
public final class ProfilerPatch {
    /**
     * ProfileServerTask clears this only while it starts a server, then sets it back.
     */
    public static boolean delegating = true;

    static boolean install() {
        return ProfilerWrapper.patchLookup();
    }
}
