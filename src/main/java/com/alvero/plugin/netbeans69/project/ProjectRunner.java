package com.alvero.plugin.netbeans69.project;

import com.alvero.agent.AgentCommandBuilder;
import com.alvero.agent.AgentOptions;
import com.alvero.launcher.LaunchChecker;
import com.alvero.plugin.netbeans69.maven.MavenLauncher;
import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.source.ActionRunner;
import com.alvero.plugin.netbeans70.source.ProjectHelper;
import com.alvero.util.Strings;

import org.netbeans.api.project.Project;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

/**
 * Runs a project action with the profiler agent: a Maven project through MavenLauncher, a web
 * project on its server (started in profile mode by the module's <profileserver>), another project
 * through its own build script, with the agent in front of the project's run.jvmargs.
 */
public final class ProjectRunner {

  /**
   * The checks run in a fixed order: the launch check first, then Maven, then the build script,
   * then the server module. Only a plain build-script project reaches the agent setup below.
   */
  public static void perform(Project project, String command, Lookup context, DataObject dataObject) {
    String problem = LaunchChecker.diagnose();
    if (problem != null) {
      showError(problem);
      return;
    }
    // Maven projects are recognised by their implementation class name, ahead of the build.xml
    // lookup. A Maven project that also has a build.xml still goes through MavenLauncher.
    if (project.getClass().getName().endsWith("NbMavenProjectImpl")) {
      MavenLauncher.runAsync(project, dataObject != null ? dataObject.getPrimaryFile() : null);
      return;
    }
    FileObject buildScript = project.getProjectDirectory().getFileObject("build.xml");
    if (buildScript == null) {
      showError("Unknown project type");
      return;
    }
    // Projects with a J2EE module provider are handed to the server runner, and this method builds
    // no agent string for them.
    if (project.getLookup().lookup(J2eeModuleProvider.class) != null) {
      ActionRunner.runOnServer(buildScript, dataObject);
      return;
    }

    // The agent options are read from the stored settings on each run, so edits apply to the next
    // launch.
    String agent = AgentCommandBuilder.create(new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions()),
        ProjectHelper.getProjectName(project), AgentCommandBuilder.Target.LOCAL);
    // The agent text comes first, then a space, then the project's run.jvmargs.
    ActionRunner.runTarget(buildScript, command, agent + " " + Strings.nullToEmpty(ProjectHelper.getProjectProperties(project).get("run.jvmargs")), dataObject);
  }

  public static void showError(String message) {
    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE));
  }
}
