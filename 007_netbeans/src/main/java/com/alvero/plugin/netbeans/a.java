package com.alvero.plugin.netbeans;

import com.alvero.plugin.netbeans70.PatchedProfiler;

/**
 * The NetBeans 7.0 plug-in's patched Profiler service under the names ProfileServerTask uses: o()
 * puts PatchedProfiler in the lookup; while cc is false PatchedProfiler answers for the IDE's
 * profiler (it delegates only while cc and its own delegationEnabled are both true).
 */
public final class a {
    public static boolean cc = true;

    static boolean o() {
        return PatchedProfiler.patchLookup();
    }
}
