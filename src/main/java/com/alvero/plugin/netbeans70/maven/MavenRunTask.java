/*
 * Carries a project and an optional source file to a background thread and starts the Maven
 * profiling run there; runAsync posts it.
 */
package com.alvero.plugin.netbeans70.maven;

import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;

final class MavenRunTask implements Runnable {

     final Project p;
     final FileObject source;

    MavenRunTask(Project p, FileObject source) {
        this.p = p;
        this.source = source;
    }

    public void run() {
        MavenRunner.runMaven(p, source);
    }
}
