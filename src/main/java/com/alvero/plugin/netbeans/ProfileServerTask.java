/*
 * An Ant task maps the build's base directory to a NetBeans project and accepts only web, EAR or
 * EJB-jar projects, going by their shared configuration fragments. It then resolves the project's
 * server instance and deployment manager and accepts only five deployment manager types, matched
 * by class-name suffix. Finally it installs ProfilerPatch, clears the shared static
 * ProfilerPatch.delegating flag, starts the server in profile mode and polls until the server is
 * running or four minutes pass.
 */
package com.alvero.plugin.netbeans;

import com.alvero.ideplugin.IdeLogger;
import com.alvero.util.Threads;

import java.io.IOException;

import javax.enterprise.deploy.spi.DeploymentManager;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.j2ee.deployment.impl.ServerInstance;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.spi.project.AuxiliaryConfiguration;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public final class ProfileServerTask extends Task implements Deployment.Logger {

    /**
     * Returns normally only once the server reports running. Every failure throws BuildException,
     * which stops the Ant build.
     */
    public void execute() {
        // FileUtil.toFileObject returns null when the base directory cannot be mapped to a file
        // object, for example when it does not exist on disk.
        FileObject projectDir = FileUtil.toFileObject(getProject().getBaseDir());

        if (projectDir == null) {
            throw new BuildException("Invalid project configuration");
        }

        // Syncs the cached view of the directory with disk before the project lookup reads it.
        projectDir.refresh();

        Project project;

        try {
            // findProject returns null when the directory is not a recognised project. That case
            // is handled separately below, and the IOException's detail is dropped from the
            // message.
            project = ProjectManager.getDefault().findProject(projectDir);
        } catch (IOException e) {
            throw new BuildException("Cannot find project");
        }

        if (project == null) {
            throw new BuildException("Cannot find project (findProject returned null)");
        }

        AuxiliaryConfiguration c = project.getLookup().lookup(AuxiliaryConfiguration.class);

        if (c == null) {
            throw new BuildException("Cannot find project configuration");
        }

        // The true argument reads shared fragments. The check passes if any one of the eight
        // namespaces is present, so EAR and EJB-jar projects pass as well as web projects.
        if (c.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/1", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/2", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/3", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-earproject/1", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-earproject/2", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/1", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/2", true) == null &&
            c.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/3", true) == null) {
            throw new BuildException("Only Web Projects can be profiled through <profileserver> task");
        }

        // Assumes the owning project exposes a J2eeModuleProvider. Its server instance may have
        // been removed from the registry.
        J2eeModuleProvider provider = FileOwnerQuery.getOwner(projectDir).getLookup().lookup(J2eeModuleProvider.class);

        // The registry lookup is keyed by the instance ID that the module provider records for
        // this project.
        ServerInstance si = ServerRegistry.getInstance().getServerInstance(provider.getServerInstanceID());
        if (si == null) {
            throw new BuildException("Cannot find server instance");
        }
        DeploymentManager dm = si.getDeploymentManager();

        if (dm == null) {
            throw new BuildException("Cannot detect Deployment Manager");
        }

        //check DM
        String cls = dm.getClass().getName();

        // Matching is by suffix of the runtime class name, so the package does not matter. For
        // example, "x.y.TomcatManager" passes, but "x.y.TomcatManager2" throws.
        if (!cls.endsWith("TomcatManager") &&
            !cls.endsWith("SunDeploymentManager") &&
            !cls.endsWith("Hk2DeploymentManager") &&
            !cls.endsWith("JBDeploymentManager") &&
            !cls.endsWith("WLDeploymentManager")) {
            throw new BuildException("Unknown deployment manager class: " + cls);
        }

        try {
            // A false result ends the build here, and the finally block below still runs.
            if (!ProfilerPatch.install()) {
                throw new BuildException("Can't start profiler: cannot set provider");
            }

            // Cleared only after install() succeeds and before the server start is requested. It stays
            // false for the whole wait loop.
            ProfilerPatch.delegating = false;

            boolean started;
            try {
                // Any Throwable, including errors, counts as a failed start. It is logged
                // rather than stopping the build with its own message.
                started = si.startProfile(true, this);
            } catch (Throwable e) {
                IdeLogger.logThrowable(e);
                started = false;
            }

            if (!started) {
                throw new BuildException("Starting server in profile mode failed");
            }

            //wait for server start
            long deadline = System.currentTimeMillis() + 4 * 60 * 1000; //4 mins

            while (true) {
                // Running is checked before the deadline, so a server seen up on a late poll still
                // returns successfully. The instance is refreshed just before returning.
                if (si.isRunning()) {
                    si.refresh();
                    return;
                }

                if (System.currentTimeMillis() > deadline) {
                    throw new BuildException("Server start timeout");
                }

                // Polling once a second gives roughly 240 checks before the timeout.
                Threads.sleepQuietly(1000);
            }
        } finally {
            // Runs on every exit path: normal return, timeout, failed start, or a failed install()
            // check. So delegating is always true again when execute() leaves.
            ProfilerPatch.delegating = true;
        }
    }
}
