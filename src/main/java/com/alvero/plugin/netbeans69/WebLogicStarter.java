/*
 * Starts a WebLogic domain in profile mode for the IDE's WebLogic server plugin, reaching its
 * non-public classes, fields and methods by reflection. `startInProfileMode` builds the plugin's
 * own progress object, marks it RUNNING, posts a `ServerStartTask` to the request processor and
 * returns at once. The task runs the domain's start script with `JAVA_OPTIONS` set to the given
 * JVM arguments. It then hands the process to `startServer` and `deploymentManager`, attaches an
 * output manager, and polls `isRunning` once a second for up to 15 minutes. Completion or failure
 * is reported through the same progress object that the caller received. The three constructor
 * fields are read by both the starter and its inner task.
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

public class WebLogicStarter {
    final DeploymentManager deploymentManager;
    final StartServer startServer;
    final InstanceProperties instanceProperties;

    public WebLogicStarter(DeploymentManager deploymentManager, StartServer startServer, InstanceProperties instanceProperties) {
        this.deploymentManager = deploymentManager;
        this.startServer = startServer;
        this.instanceProperties = instanceProperties;

    }

    /**
     * Starts the server in profile mode and returns progress object for it.
     *
     * @param jvmArgs the additional arguments for JVM
     * @return progress object for server in profile  mode
     */
    public ProgressObject startInProfileMode(String jvmArgs) {
        Logger.getLogger(startServer.getClass().getName()).log(Level.FINER, "Starting server in profile mode");
        ProgressObject po;
        String dname = instanceProperties.getProperty("displayName");
        try {
            // The progress class is loaded through `startServer`'s class loader because it belongs
            // to the plugin, and its constructor is looked up with one `Object` parameter and
            // given this starter. Any failure here is thrown to the caller as a `RuntimeException`
            // before any task is posted.
            po = (ProgressObject)newInstance(startServer.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.optional.WLStartServer$WLServerProgress"), new Class[]{Object.class},  new Object[]{this});
            notifyStart(po,StateType.RUNNING,NbBundle.getMessage(startServer.getClass(), "MSG_START_SERVER_IN_PROGRESS", dname));
        } catch(Exception exc) {
            throw new RuntimeException(exc);
        }
        ServerStartTask task=new ServerStartTask(po, jvmArgs);
        // Posted with zero delay, so the method returns while the server is still starting, and
        // the caller follows progress through `po`.
        RequestProcessor.getDefault().post(task, 0, Thread.NORM_PRIORITY);
        return po;
    }

    /**
     * `getConstructor` finds only public constructors, and the parameter types must match exactly.
     */
    private static Object newInstance(Class klass, Class[] types, Object[] args) throws Exception {
        Constructor ctor = klass.getConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    /**
     * `getDeclaredMethod` searches only the runtime class itself, so the named method must be
     * declared there with exactly these parameter types; inherited methods are not found.
     */
    private static Object invokeMethod(Object instance, String name, Class[] types, Object[] args) throws Exception {
        Method meth = instance.getClass().getDeclaredMethod(name, types);
        meth.setAccessible(true);
        return meth.invoke(instance, args);
    }

    private static void notifyStart(ProgressObject po, StateType stateType, String message) throws Exception {
        Method method = po.getClass().getDeclaredMethod("notifyStart", StateType.class, String.class);
        method.setAccessible(true);
        method.invoke(po, stateType, message);
    }

    private class ServerStartTask implements Runnable {

        /**
         * Fifteen minutes: 1000 × 60 × 15 = 900000 ms, measured from `t0`, so script launch time
         * counts against it.
         */
        private static final int startTimeoutMillis=1000*60*15;
        private static final int pollIntervalMillis=1000;

        private static final String unixStartScript="startWebLogic.sh";
        private static final String windowsStartScript ="startWebLogic.cmd";

        private final String domainRoot;
        private final String javaOptions;
        private final ProgressObject progressObject;

        public ServerStartTask(ProgressObject progressObject, String javaOptions) {
            this.progressObject = progressObject;
            this.javaOptions = javaOptions;
            domainRoot = instanceProperties.getProperty("domainRoot");
        }

        public void run() {
            long t0 = System.currentTimeMillis();
            Process process = null;
            File domainDir = new File(domainRoot);
            try {
                // This is thrown on the worker thread and reported as FAILED below.
                if (!domainDir.isDirectory())
                    throw new RuntimeException("Working directory for WebLogic does not exist: " + domainRoot);

                // The script path is `domainRoot` + separator + `startWebLogic.cmd` on Windows, or
                // `startWebLogic.sh` otherwise, run with an empty argument string.
                NbProcessDescriptor pd = new NbProcessDescriptor(
                        domainRoot + File.separator + (ProfilerEnv.isWindows ? windowsStartScript
                                : unixStartScript), "");
                // Only `JAVA_OPTIONS` is passed; the `true` flag adds it to the inherited
                // environment, and the process runs in the domain directory.
                process = pd.exec(null, new String[]{"JAVA_OPTIONS=" + javaOptions}, true, domainDir);
                // start server and store Process instance.
                Field serverProcess = startServer.getClass().getDeclaredField("serverProcess");
                serverProcess.setAccessible(true);
                serverProcess.set(startServer, process);
                invokeMethod(deploymentManager, "setServerProcess", new Class[]{Process.class}, new Object[]{process});

                // The deployment manager's URI and the process build the plugin's output manager.
                // It is registered with `deploymentManager` before `start` is invoked on it.
                String url = (String)invokeMethod(deploymentManager, "getURI", new Class[0], new Object[0]);
                Class outputManagerClass = startServer.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.util.WLOutputManager");
                Object outputManager = newInstance(outputManagerClass, new Class[]{Process.class, String.class}, new Object[]{process, url});
                invokeMethod(deploymentManager, "setOutputManager", new Class[]{outputManagerClass}, new Object[]{outputManager});
                invokeMethod(outputManager, "start", new Class[0], new Object[0]);

                String dname = instanceProperties.getProperty("displayName");
                // Only isRunning ends the loop with COMPLETED. When the timeout passes, the start
                // has FAILED.
                while (System.currentTimeMillis() - t0 < startTimeoutMillis) {
                    // The check comes before the sleep, so a server that is already up completes
                    // without waiting a full interval.
                    if (startServer.isRunning()) {
                        notifyStart(progressObject, StateType.COMPLETED,
                                NbBundle.getMessage(startServer.getClass(), "MSG_SERVER_STARTED", dname));
                        return;
                    }
                    try {
                        Thread.sleep(pollIntervalMillis);
                    } catch (InterruptedException ex) {
                    }
                }
                notifyStart(progressObject, StateType.FAILED, "Server start timeout");
            } catch (Exception ex) {
                // Exec and reflection failures are logged and reported as FAILED; a started server
                // is stopped.
                Logger.getLogger("global").log(Level.WARNING, null, ex);
                // `process` is still null when the failure came before `exec`, such as a missing
                // domain directory, so there is nothing to destroy.
                if (process != null)
                    process.destroy();
                try {
                    // Nested so that a failing FAILED notification is only logged and never
                    // escapes `run` on the worker thread.
                    notifyStart(progressObject, StateType.FAILED, ex.toString());
                } catch (Exception e) {
                    Logger.getLogger("global").log(Level.WARNING, null, e);
                }
            }
        }
    }
}
