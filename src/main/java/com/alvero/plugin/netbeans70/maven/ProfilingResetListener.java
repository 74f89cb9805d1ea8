/*
 * Turns profiler delegation back on once the watched Maven task finishes, ending the profiled
 * run's override.
 */
package com.alvero.plugin.netbeans70.maven;

import com.alvero.plugin.netbeans70.PatchedProfiler;

import org.openide.util.Task;
import org.openide.util.TaskListener;

final class ProfilingResetListener implements TaskListener {

    public void taskFinished(Task task) {
        PatchedProfiler.delegationEnabled = true;
    }
}
