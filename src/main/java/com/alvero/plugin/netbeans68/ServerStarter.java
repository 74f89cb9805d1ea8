/*
 * Starts a WebLogic server for profiling inside NetBeans by reaching into the WebLogic module's
 * own classes through reflection. startInProfileMode builds that module's progress object, reports
 * RUNNING and posts a background task that runs the domain's start script with the given
 * JAVA_OPTIONS. The task hands the process to the start-server and deployment-manager objects,
 * starts an output manager, then polls until the server runs or fifteen minutes pass, reporting
 * COMPLETED or FAILED on the same progress object. Every reflective name must match a member of
 * the module's classes; a mismatch ends as FAILED or as a RuntimeException.
 */
package com.alvero.plugin.netbeans68;

import com.alvero.ProfilerEnv;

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

/**
 * Helper class mimicking implementation of WebLogic server starting code in NetBeans module org.netbeans.modules.j2ee.weblogic9
 */
public class ServerStarter {
  final DeploymentManager deploymentManager;
  final StartServer startServer;
  final InstanceProperties instanceProperties;

  public ServerStarter(DeploymentManager deploymentManager, StartServer startServer, InstanceProperties instanceProperties) {
    this.deploymentManager = deploymentManager;
    this.startServer = startServer;
    this.instanceProperties = instanceProperties;
  }

  /**
   * Returns at once, and the caller follows completion through the returned progress object. A
   * reflection failure while building it is rethrown wrapped in a RuntimeException.
   */
  public ProgressObject startInProfileMode(String javaOptions) {
    Logger.getLogger(startServer.getClass().getName()).log(Level.FINER, "Starting server in profile mode");
    String instanceName = instanceProperties.getProperty("displayName");
    ProgressObject progressObject;
    try {
      // The progress class is nested in the WebLogic module, so it is loaded through the start
      // server's class loader; its public one-Object constructor is given this ServerStarter.
      progressObject = (ProgressObject) newInstanceReflective(
          startServer.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.optional.WLStartServer$WLServerProgress"),
          new Class[]{Object.class}, new Object[]{ServerStarter.this});
      notifyStart(progressObject, StateType.RUNNING,
          NbBundle.getMessage(startServer.getClass(), "MSG_START_SERVER_IN_PROGRESS", instanceName));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    ServerStartTask task = new ServerStartTask(progressObject, javaOptions);
    // Runs with no delay at normal priority.
    RequestProcessor.getDefault().post(task, 0, Thread.NORM_PRIORITY);
    return progressObject;
  }

  /**
   * getConstructor finds only public constructors; setAccessible is still needed when the class
   * itself is not accessible from here.
   */
  private static Object newInstanceReflective(Class clazz, Class[] parameterTypes, Object[] args) throws Exception {
    Constructor cons = clazz.getConstructor(parameterTypes);
    cons.setAccessible(true);
    return cons.newInstance(args);
  }

  /**
   * getDeclaredMethod looks only at the runtime class itself, so inherited methods are not found;
   * setAccessible allows calling private ones.
   */
  private static Object invokeReflective(Object object, String methodName, Class[] parameterTypes, Object[] args) throws Exception {
    Method method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
    method.setAccessible(true);
    return method.invoke(object, args);
  }

  /**
   * The progress object's notifyStart is not part of ProgressObject, so it is looked up by name on
   * its concrete class.
   */
  private static void notifyStart(ProgressObject pg, StateType state, String message) throws Exception {
    Method method = pg.getClass().getDeclaredMethod("notifyStart", StateType.class, String.class);
    method.setAccessible(true);
    method.invoke(pg, state, message);
  }

  /**
   * Runs on a RequestProcessor thread; it owns the launched process until handing it to the start
   * server and deployment manager.
   */
  private class ServerStartTask implements Runnable {
    private static final int TIMEOUT_MILLIS = 1000 * 60 * 15; //fifteen minutes timeout for server startup
    private static final int POLL_INTERVAL_MILLIS = 1000; //one second

    private static final String SH_SCRIPT_NAME = "startWebLogic.sh";  // NOI18N
    private static final String CMD_SCRIPT_NAME = "startWebLogic.cmd";  // NOI18N

    private final String javaOptions;
    private final String domainRoot;
    private final ProgressObject progressObject;

    public ServerStartTask(ProgressObject progressObject, String javaOptions) {
      this.progressObject = progressObject;
      this.javaOptions = javaOptions;
      this.domainRoot = instanceProperties.getProperty("domainRoot");
    }

    public void run() {
      long startTime = System.currentTimeMillis();
      File domainDir = new File(domainRoot);
      Process serverProcess = null;
      try {
        // The exception is reported as FAILED below.
        if (!domainDir.isDirectory()) {
          throw new RuntimeException("Working directory for WebLogic does not exist: " + domainRoot);
        }
        // The script is expected directly in the domain root and is run with no arguments.
        NbProcessDescriptor pd = new NbProcessDescriptor(
            domainRoot + File.separator + (ProfilerEnv.isWindows ? CMD_SCRIPT_NAME : SH_SCRIPT_NAME),
            "");
        // JAVA_OPTIONS is the only variable passed explicitly; the true flag asks
        // NbProcessDescriptor to add the IDE's inherited environment as well.
        serverProcess = pd.exec(null, new String[]{"JAVA_OPTIONS=" + javaOptions }, true, domainDir); // NOI18N
        // Stores the process in the start server's own field so that object holds the same process
        // this task launched.
        Field field = startServer.getClass().getDeclaredField("serverProcess");
        field.setAccessible(true);
        field.set(startServer, serverProcess);
        invokeReflective(deploymentManager, "setServerProcess", new Class[]{Process.class}, new Object[]{serverProcess});
        // The server URI is needed by the output manager's constructor.
        String serverURI = (String) invokeReflective(deploymentManager, "getURI", new Class[0], new Object[0]);
        Class outputManagerClass = startServer.getClass().getClassLoader()
            .loadClass("org.netbeans.modules.j2ee.weblogic9.util.WLOutputManager");
        Object outputManager = newInstanceReflective(outputManagerClass,
            new Class[]{Process.class, String.class}, new Object[]{serverProcess, serverURI});
        // The output manager is registered with the deployment manager before its start call
        // begins reading output.
        invokeReflective(deploymentManager, "setOutputManager", new Class[]{outputManagerClass}, new Object[]{outputManager});
        invokeReflective(outputManager, "start", new Class[0], new Object[0]);
        String instanceName = instanceProperties.getProperty("displayName");
        // Polls once per second for up to 900 000 ms (15 minutes). Interrupts are ignored and
        // polling continues. When the deadline passes the start has FAILED.
        while (System.currentTimeMillis() - startTime < TIMEOUT_MILLIS) {
          if (startServer.isRunning()) {
            notifyStart(progressObject, StateType.COMPLETED, NbBundle.getMessage(startServer.getClass(), "MSG_SERVER_STARTED", instanceName));
            return;
          } else {
            try {
              Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException ex) {
              //ignored
            }
          }
        }
        // Reached only when the deadline passes without isRunning ever reporting true.
        notifyStart(progressObject, StateType.FAILED, "Server start timeout");
      } catch (Exception ex) {
        // Any launch or reflection failure is logged and reported as FAILED; a started server is
        // stopped.
        Logger.getLogger("global").log(Level.WARNING, null, ex);
        // The process is null when the failure came before exec, so there is nothing to stop.
        if (serverProcess != null) {
          serverProcess.destroy();
        }
        // Reporting is itself reflective and can fail; that second failure is only logged.
        try {
          notifyStart(progressObject, StateType.FAILED, ex.toString());
        } catch (Exception e) {
          Logger.getLogger("global").log(Level.WARNING, null, e);
        }
        return;
      }
    }
  }
}
