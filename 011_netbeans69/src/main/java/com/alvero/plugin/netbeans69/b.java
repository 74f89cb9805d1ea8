package com.alvero.plugin.netbeans69;

/**
 * ProfilerWrapper's lookup patch and flag under the names ProfileServerTask uses: do_() puts the
 * wrapper in the lookup; while do_ is false the wrapper answers for the IDE's profiler.
 */
public final class b {
    public static boolean do_ = true;

    static boolean do_() {
        return ProfilerWrapper.patchLookup();
    }
}
