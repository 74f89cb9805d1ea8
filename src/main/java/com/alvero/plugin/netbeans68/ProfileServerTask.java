/*
 * An Ant task that starts the server bound to the current NetBeans project with the profiler agent
 * on its command line, then runs the nested <startserver> tasks. execute finds the project from
 * the Ant base directory and accepts it only if its configuration holds one of eight web, EAR or
 * EJB namespaces. It then picks a start path by the deployment manager's class name: a
 * profile-mode start through the server instance, a start through ServerStarter, or a temporary
 * rewrite of the bin start script. The agent string is built by profilerOptions and formatOptions,
 * escaped for command-line arguments and plain for the script.
 */
package com.alvero.plugin.netbeans68;

import com.alvero.FileUtils;
import com.alvero.ProfilerEnv;
import com.alvero.launcher.AgentPathBuilder;
import com.alvero.launcher.AgentSettings;
import com.alvero.util.Preconditions;
import com.alvero.plugin.netbeans68.settings.AlveRoProfilerSettings2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.enterprise.deploy.spi.DeploymentManager;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Sequential;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.modules.j2ee.deployment.devmodules.api.Deployment;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.netbeans.modules.j2ee.deployment.impl.ProgressObjectUtil;
import org.netbeans.modules.j2ee.deployment.impl.ServerInstance;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.modules.j2ee.deployment.impl.ui.ProgressUI;
import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.netbeans.spi.project.AuxiliaryConfiguration;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Implements Deployment.Logger so that it can be passed as the logger to startProfile and
 * ProgressUI.
 */
public final class ProfileServerTask extends Task implements Deployment.Logger {

  private static final String BACKUP_SUFFIX = ".orig";
  private static final String RUN_SCRIPT = ProfilerEnv.isWindows ? "run.bat" : "run.sh";

  /**
   * Holds the nested <startserver> block; null means none, and every branch then skips running it.
   */
  private Sequential startServer = null;

  /**
   * Ant calls this once per nested <startserver> element, so a second element fails the build
   * here.
   */
  public void addStartServer(Sequential startServer) {
    if (this.startServer != null) {
      throw new BuildException("Only one <startserver> tag allowed");
    }
    this.startServer = startServer;
  }

  public void execute() throws BuildException {
    FileObject f = FileUtil.toFileObject(getProject().getBaseDir());
    if (f == null) {
      throw new BuildException("Invalid project configuration");
    }
    // Refreshes the folder against the disk before asking ProjectManager to recognise it as a
    // project.
    f.refresh();
    Project project;
    try {
      project = ProjectManager.getDefault().findProject(f);
    } catch (IOException e) {
      throw new BuildException("Cannot find project");
    }
    if (project == null) {
      throw new BuildException("Cannot find project (findProject returned null)");
    }
    Lookup lookup = project.getLookup();
    AuxiliaryConfiguration auxiliaryConfiguration = lookup.lookup(AuxiliaryConfiguration.class);
    if (auxiliaryConfiguration == null) {
      throw new BuildException("Cannot find project configuration");
    }
    // Passing true asks for the shared fragment; the project qualifies if any one of these eight
    // namespaces is present.
    if (auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/1", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/2", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/web-project/3", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-earproject/1", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-earproject/2", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/1", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/2", true) == null &&
        auxiliaryConfiguration.getConfigurationFragment("data", "http://www.netbeans.org/ns/j2ee-ejbjarproject/3", true) == null
    ) {
      throw new BuildException("Only Web Projects can be profiled through <profileserver> task");
    }
    J2eeModuleProvider j2eeModuleProvider = lookup.lookup(J2eeModuleProvider.class);
    ServerInstance si = ServerRegistry.getInstance().getServerInstance(j2eeModuleProvider.getServerInstanceID());
    if (si == null) {
      throw new BuildException("Cannot find server instance");
    }
    InstanceProperties instanceProperties = si.getInstanceProperties();
    if (instanceProperties == null) {
      throw new BuildException("Cannot detect InstanceProperties");
    }
    DeploymentManager deploymentManager = instanceProperties.getDeploymentManager();
    if (deploymentManager == null) {
      throw new BuildException("Cannot detect Deployment Manager");
    }
    String dmClassName = deploymentManager.getClass().getName();
    // The class-name suffix picks the start path; a deployment manager matching none of the three
    // branches makes execute return without starting anything.
    if (dmClassName.endsWith("TomcatManager") || dmClassName.endsWith("SunDeploymentManager") || dmClassName.endsWith("Hk2DeploymentManager")) {
      boolean hk2 = dmClassName.endsWith("Hk2DeploymentManager");
      // The ESCAPED path form is used for JVM arguments here, while buildScript uses PLAIN when
      // writing into a script.
      String options = formatOptions(project, profilerOptions(), AgentPathBuilder.PathKind.ESCAPED);
      JavaPlatform javaPlatform = si.getJ2eePlatform().getJavaPlatform();
      // The instance's Java platform falls back to the IDE default when it has none;
      // Hk2DeploymentManager gets only the agent string, the others also get the
      // ASQuickStartup=false property.
      ProfilerServerSettings pss = new ProfilerServerSettings(
        javaPlatform == null ? JavaPlatform.getDefault() : javaPlatform,
        hk2 ? new String[]{options} : new String[]{options, "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false"},
        new String[0]);
      // The served j2eeserver has no startProfile(settings, ...): the server plug-in takes the settings
      // from the Profiler in the lookup, so during this start that Profiler answers with pss.
      final Profiler ideProfiler = ServerRegistry.getProfiler();
      // A one-element array lets the lambda passed to executeWith store startProfile's result.
      final boolean[] started = new boolean[1];
      // Without an IDE profiler the default lookup is used unchanged; otherwise the proxy answers
      // getSettings with pss and forwards every other method to ideProfiler.
      Lookups.executeWith(ideProfiler == null ? Lookup.getDefault() : new ProxyLookup(Lookups.singleton(Proxy.newProxyInstance(
          Profiler.class.getClassLoader(), new Class[]{Profiler.class}, (proxy, method, args) ->
          method.getName().equals("getSettings") ? pss : method.invoke(ideProfiler, args))), Lookup.getDefault()),
          () -> started[0] = si.startProfile(true, this));
      if (!started[0]) {
        throw new BuildException("Starting server in profile mode failed");
      }
      // Polls every 100 ms with no time limit until the server reports running; an interrupt
      // stops the build.
      while (!si.isRunning()) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          throw new BuildException(e);
        }
      }
      // After the instance reports running, its state is refreshed, the nested tasks run, and only
      // then is it marked STATE_RUNNING.
      si.refresh();
      if (startServer != null) startServer.perform();
      si.setServerState(ServerInstance.STATE_RUNNING);
      try {
        // Writes private fields by reflection so the instance records pss and itself as profiled;
        // any failure here, such as a missing field, is ignored and the build continues.
        setField(si, "profilerSettings", pss);
        setField(si, "profiledServerInstance", si);
      } catch (Exception e1) {
        //ignore
      }
    } else if (dmClassName.endsWith("WLDeploymentManager")) {
      String options = formatOptions(project, profilerOptions(), AgentPathBuilder.PathKind.ESCAPED);
      // startInProfileMode returns a progress object that is tracked with a timeout of 1200000 ms,
      // that is 20 minutes.
      ServerStarter wls = new ServerStarter(deploymentManager, si.getStartServer(), instanceProperties);
      ProgressUI ui = new ProgressUI("Starting server in Profile Mode", false, this);
      ui.start();
      try {
        // A server that is already running is stopped first so it can be started again with the
        // agent options.
        if (si.isReallyRunning()) {
          si.stop(ui);
        }
        if (!ProgressObjectUtil.trackProgressObject(ui, wls.startInProfileMode(options), 1200000L)) {
          // A false result from tracking is turned into an exception so that it and any other
          // failure end in the same BuildException.
          throw new Exception();
        }
      } catch (Exception e) {
        throw new BuildException("Starting server in Profile Mode failed");
      } finally {
        // The progress UI is finished in finally, whether or not the start succeeded.
        ui.finish();
      }
      si.refresh();
      // Polls every 100 ms with no time limit until the server reports running.
      while(!si.isRunning()) {
        try {
          Thread.sleep(100L);
        } catch(InterruptedException e) {
          throw new BuildException(e);
        }
      }

      if (startServer != null) startServer.perform();
      si.setServerState(ServerInstance.STATE_RUNNING);
    } else if (dmClassName.endsWith("JBDeploymentManager")) {
      // For JBoss, the start script is rewritten, the nested tasks run, and the original script is
      // put back in finally, even if the rewrite or they throw. Any Throwable is wrapped in a
      // BuildException.
      File jbossRoot = new File(instanceProperties.getProperty("root-dir"));
      // For example, a root-dir of /srv/as gives /srv/as/bin/run.sh on non-Windows systems.
      File scriptFile = new File(jbossRoot, "bin" + File.separator + RUN_SCRIPT);
      try {
        try {
          rewriteScript(project, scriptFile);
          if (startServer != null) startServer.perform();
        } finally {
          restoreScript(scriptFile.getAbsolutePath());
        }
      } catch (Throwable e) {
        throw new BuildException(e);
      }
    }
  }

  /**
   * getDeclaredField searches only the runtime class itself, not its superclasses, so a field
   * declared in a parent throws NoSuchFieldException.
   */
  private static void setField(Object instance, String name, Object value) throws Exception {
    Field field = instance.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(instance, value);
  }

  /**
   * The agent string combines the settings with the project's display name in the requested path
   * form.
   */
  private static String formatOptions(Project p, AgentSettings options, AgentPathBuilder.PathKind format) {
    return AgentPathBuilder.create(options, ProjectUtils.getInformation(p).getDisplayName(), format);
  }

  /**
   * Inserts the quoted agent string right after the java invocation on each matching line and
   * copies every other line as is. On Windows a line must start with a prefix at column 0: "java
   * -cp x" becomes "java  \"opts\" -cp x", with a doubled space because the prefix keeps its own.
   * Line endings are rewritten as \r\n on Windows and \n elsewhere.
   */
  private static String buildScript(String[] lines, Project p) {
    Preconditions.checkNoNullElements(lines);

    StringBuffer buffer = new StringBuffer();
    final String options = formatOptions(p, profilerOptions(), AgentPathBuilder.PathKind.PLAIN);
    if (ProfilerEnv.isWindows) {
      String[] prefixes = new String[]{"java ", "\"%JAVA%\" "};
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        boolean found = false;
        // The !found guard stops at the first matching prefix, so each line gets the options at
        // most once.
        for (int j = 0; j < prefixes.length && !found; j++) {
          String prefix = prefixes[j];
          if (line.startsWith(prefix)) {
            found = true;
            buffer.append(line.substring(0, prefix.length()) + " \"" + options + "\" " + line.substring(prefix.length())).append("\r\n");
          }
        }
        if (!found) {
          buffer.append(line).append("\r\n");
        }
      }
    } else {
      String[] prefixes = new String[]{"java ", "exec \"$JAVA\" ", "\"$JAVA\" "};
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        // Matching against the trimmed line allows indented lines; indexOf then finds the prefix
        // right after the leading whitespace, because whitespace cannot contain it, so the check
        // below holds.
        String lineTrimmed = line.trim();
        boolean found = false;
        for (int j = 0; j < prefixes.length && !found; j++) {
          String prefix = prefixes[j];
          if (lineTrimmed.startsWith(prefix)) {
            found = true;
            int start = line.indexOf(prefix);
            Preconditions.check(start != -1);
            // For example, "  exec \"$JAVA\" $JAVA_OPTS" becomes "  exec \"$JAVA\"  \"opts\"
            // $JAVA_OPTS", keeping the indentation.
            buffer.append(line.substring(0, start + prefix.length()) + " \"" + options + "\" " + line.substring(start + prefix.length())).append("\n");
          }
        }
        if (!found) {
          buffer.append(line).append("\n");
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Starts from the externalized profiler settings and appends ",delay=10000" unless "delay="
   * already appears anywhere in additionalOptions.
   */
  private static AgentSettings profilerOptions() {
    AgentSettings options = new AgentSettings(AlveRoProfilerSettings2.getExternalizedOptions());
    if (!options.additionalOptions.contains("delay=")) {
      options.additionalOptions += ",delay=10000";
    }
    return options;
  }

  /**
   * Rewrites the server start script so that the profiler agent options are passed to java
   */
  private static void rewriteScript(Project p, File f) throws IOException {
    // The original is renamed to the .orig backup, read back from there, and a new file with the
    // original name receives the rewritten text, encoded with the platform's default charset.
    String absolutePath = f.getAbsolutePath();
    File renamed = new File(absolutePath + BACKUP_SUFFIX);
    f.renameTo(renamed);
    String[] lines = FileUtils.readLines(renamed);
    FileOutputStream os = new FileOutputStream(new File(absolutePath));
    try {
      os.write(buildScript(lines, p).getBytes());
    } finally {
      os.close();
    }
  }

  /**
   * Called in a finally block, so it also runs when rewriting failed; if there is no backup it
   * returns, otherwise it deletes the rewritten script and renames the backup back.
   */
  private static void restoreScript(String name) {
    File saved = new File(name + BACKUP_SUFFIX);
    if (!saved.exists()) {
      return;
    }
    new File(name).delete();
    saved.renameTo(new File(name));
  }
}
