/*
 * Runs a Maven profiling launch on a background thread and logs any exception that escapes instead
 * of letting it propagate. runMaven posts it when called on the event thread.
 */
package com.alvero.plugin.netbeans70.maven;

import com.alvero.ideplugin.IdeLogger;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;

final class SafeMavenRunTask implements Runnable {

    final Project p;
    final FileObject source;

    SafeMavenRunTask(Project p, FileObject source) {
        this.p = p;
        this.source = source;
    }

    public void run() {
        try {
            MavenRunner.runMaven(p, source);
        } catch (Exception e) {
            IdeLogger.logThrowable(e);
        }
    }
}
