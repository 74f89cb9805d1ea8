/*
 * Starts a WebLogic domain in profile mode by running the domain's start script with
 * `JAVA_OPTIONS` set to the given JVM arguments. It then hands the process to the WebLogic
 * plugin's own objects through reflection. `startInProfileMode` builds the plugin's progress
 * object, marks it RUNNING, posts a `StartServerTask` and returns at once. The task later drives
 * that progress object to COMPLETED or FAILED. It relies on specific class, field and method names
 * inside the plugin, namely WLServerProgress, notifyStart, serverProcess, setServerProcess,
 * getURI, setOutputManager and WLOutputManager.start, so renaming any of them breaks startup.
 */
package com.alvero.plugin.netbeans69;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;
import org.netbeans.modules.j2ee.deployment.plugins.spi.StartServer;
import org.openide.execution.NbProcessDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

import com.alvero.ProfilerEnv;

/**
 * The three plugin objects are fixed at construction and read by the background task.
 */
public class WebLogicServerStarter {

    final DeploymentManager deploymentManager;
    final StartServer startServer;
    final InstanceProperties instanceProperties;

    public WebLogicServerStarter(DeploymentManager dm, StartServer ss, InstanceProperties ip) {
        this.deploymentManager = dm;
        this.startServer = ss;
        this.instanceProperties = ip;
    }

    /**
     * Only a failure to build or update the progress object is thrown, wrapped in
     * RuntimeException; launch failures are reported later through the returned object's state.
     */
    public ProgressObject startInProfileMode(final String jvmArgs) {
        Logger.getLogger(startServer.getClass().getName()).log(Level.FINER, "Starting server in profile mode");

        // I.  ++++++++++++++ Create ProgressObject ++++++++++++++++

        String displayName = instanceProperties.getProperty("displayName");
        ProgressObject po;

        try {
            // The nested progress class is loaded through the plugin's class loader and built with
            // its public single-Object constructor, passing this starter.
            po = (ProgressObject) instantiate(
                    startServer.getClass().getClassLoader().
                    loadClass("org.netbeans.modules.j2ee.weblogic9.optional.WLStartServer$WLServerProgress"),
                    new Class[]{Object.class},
                    new Object[]{this});

            notifyProgress(
                po,
                StateType.RUNNING,
                NbBundle.getMessage(startServer.getClass(), "MSG_START_SERVER_IN_PROGRESS", displayName));

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // II.  ++++++++++++++ Launch server process ++++++++++++++++

        StartServerTask task = new StartServerTask(po, jvmArgs);
        // Posted with zero delay, so the caller gets the progress object while the server is still
        // being launched.
        RequestProcessor.getDefault().post(task, 0, Thread.NORM_PRIORITY);

        return po;
    }

    /**
     * `getConstructor` finds only public constructors; `setAccessible` lets them be called even
     * when the class itself is not public.
     */
    private static Object instantiate(Class c, Class[] parameterTypes, Object[] args) throws Exception {
        Constructor constructor = c.getConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /**
     * `getDeclaredMethod` searches only the runtime class itself, so a method inherited from a
     * superclass is not found.
     */
    private static Object invokeDeclared(Object object, String method, Class[] parameterTypes, Object[] args) throws Exception {
        Method declaredMethod = object.getClass().getDeclaredMethod(method, parameterTypes);
        declaredMethod.setAccessible(true);
        return declaredMethod.invoke(object, args);
    }

    /**
     * Every state change, from RUNNING to COMPLETED or FAILED, goes through the progress object's
     * declared `notifyStart` method.
     */
    private static void notifyProgress(ProgressObject po, StateType state, String statusMessage) throws Exception {
        Method declaredMethod = po.getClass().getDeclaredMethod("notifyStart", StateType.class, String.class);
        declaredMethod.setAccessible(true);
        declaredMethod.invoke(po, state, statusMessage);
    }
    
    
    private class StartServerTask implements java.lang.Runnable {

        /**
         * 15 × 60000 = 900000 ms, i.e. 15 minutes, which at one poll per 1000 ms is about 900
         * `isRunning` checks.
         */
        private static final int STARTUP_TIMEOUT_MS = 15 * 60000;
        private static final int POLL_INTERVAL_MS = 1000;
        private static final String UNIX_START_SCRIPT = "startWebLogic.sh";
        private static final String WINDOWS_START_SCRIPT = "startWebLogic.cmd";

        private final String javaOptions;
        private final String domainRoot;
        private final ProgressObject progressObject;

        public StartServerTask(ProgressObject progressObject, String javaOptions) {
            this.progressObject = progressObject;
            this.javaOptions = javaOptions;
            // The domain root is read when the task is created, not when it runs.
            this.domainRoot = instanceProperties.getProperty("domainRoot");
        }

        public void run() {
            long startTime = System.currentTimeMillis();

            File workingDir = new File(domainRoot);

            Process process = null;

            try {
                // This exception is reported below, and the progress object then becomes FAILED.
                if (!workingDir.isDirectory()) {
                    throw new RuntimeException("Working directory for WebLogic does not exist: " + domainRoot);
                }

                // The script is picked by platform; for a domain root /srv/dom on Unix this runs
                // /srv/dom/startWebLogic.sh with no arguments.
                NbProcessDescriptor pd = new NbProcessDescriptor(domainRoot + File.separator +
                    ( ProfilerEnv.isWindows ? WINDOWS_START_SCRIPT : UNIX_START_SCRIPT ),
                    "");

                // The JVM arguments reach WebLogic only through the single `JAVA_OPTIONS` entry,
                // and the script runs inside the domain directory.
                process = pd.exec(null, new String[]{"JAVA_OPTIONS=" + javaOptions}, true, workingDir);

                // hand the started process over to the WebLogic plugin's own objects via reflection

                Field f = startServer.getClass().getDeclaredField("serverProcess");
                f.setAccessible(true);
                // The process is stored in both the start server and the deployment manager before
                // polling starts.
                f.set(startServer, process);

                invokeDeclared(deploymentManager, "setServerProcess", new Class[]{Process.class}, new Object[]{process});

                // The server URI obtained here is one of the two arguments the output manager's
                // constructor needs.
                String serverURI = (String) invokeDeclared(deploymentManager, "getURI", new Class[0], new Object[0]);

                Class wlOutputManager = startServer.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.util.WLOutputManager");

                Object wlom = instantiate(
                    wlOutputManager,
                    new Class[] {Process.class, String.class},
                    new Object[] {process, serverURI});

                invokeDeclared(deploymentManager, "setOutputManager",
                               new Class[]{wlOutputManager},
                               new Object[]{wlom});

                // Starting the output manager begins handling the launched process's output.
                invokeDeclared(wlom, "start", new Class[0], new Object[0]);

                String displayName = instanceProperties.getProperty("displayName");

                // Polls once per second. After the timeout the start is reported FAILED. An
                // interrupt is ignored and polling continues.
                while (System.currentTimeMillis() - startTime < STARTUP_TIMEOUT_MS) {
                    if (startServer.isRunning()) {
                        notifyProgress(progressObject, StateType.COMPLETED,
                            NbBundle.getMessage(startServer.getClass(), "MSG_SERVER_STARTED", displayName));
                        return;
                    } else {
                        try {
                            Thread.sleep(POLL_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            // no-op
                        }
                    }
                }
                // Reached only when the server never reported running within the timeout; the
                // process is left running in this case.
                notifyProgress(progressObject, StateType.FAILED, "Server start timeout");

            } catch (Exception ex) {
                // Any reflective or launch failure is logged and reported as FAILED, and a
                // started server is stopped.
                Logger.getLogger("global").log(Level.WARNING, null, ex);
                if (process != null) {
                    process.destroy();
                }
                try {
                    // Reporting FAILED uses reflection as well, so its own failure is logged
                    // rather than thrown out of the task.
                    notifyProgress(progressObject, StateType.FAILED, ex.toString());
                } catch (Exception e) {
                    Logger.getLogger("global").log(Level.WARNING, null, e);
                }
            }
        }
    }
}
