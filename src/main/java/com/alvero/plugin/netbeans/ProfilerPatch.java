package com.alvero.plugin.netbeans;

import com.alvero.plugin.netbeans70.PatchedProfiler;

/**
 * The NetBeans 7.0 plug-in's patched Profiler service as ProfileServerTask uses it: install()
 * puts PatchedProfiler in the lookup; while delegating is false PatchedProfiler answers for the
 * IDE's profiler (it delegates only while delegating and its own delegationEnabled are both true).
 */
public final class ProfilerPatch {
    /**
     * One static value shared by every ProfileServerTask. It is set back to true whenever
     * execute() exits.
     */
    public static boolean delegating = true;

    static boolean install() {
        return PatchedProfiler.patchLookup();
    }
}
