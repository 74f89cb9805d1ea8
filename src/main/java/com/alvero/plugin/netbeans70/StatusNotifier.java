/*
 * Re-sends the profiler's current status to its listeners from a background thread.
 */
package com.alvero.plugin.netbeans70;

class StatusNotifier implements Runnable {

    final PatchedProfiler owner;

    StatusNotifier(PatchedProfiler owner) {
        this.owner = owner;
    }

    public void run() {
        owner.updateStatus(owner.status);
    }
}
