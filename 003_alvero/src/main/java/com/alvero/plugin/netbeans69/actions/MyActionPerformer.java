package com.alvero.plugin.netbeans69.actions;

import com.alvero.plugin.netbeans69.a.ProfilerLauncher;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Profile action for the main project.
 */
final class MyActionPerformer implements ProjectActionPerformer {

  /**
   * Always enabled, so a missing main project is reported by perform rather than by a disabled
   * action.
   */
  public boolean enable(Project project) {
    return true;
  }

  public void perform(Project project) {
    // With no main project, only a dialog is shown and nothing is launched.
    if (project == null) {
      DialogDisplayer.getDefault().notify(new NotifyDescriptor(
          "The main project has not been set.\n\n" +
          "Please set the main project (File | Set Main Project).",
          "AlveRo Java Profiler 8.0.30 Plugin", -1, -1, new Object[]{NotifyDescriptor.OK_OPTION}, null
      ));

      return;
    }

    ProfilerLauncher.launch(project, "run", project.getLookup(), null);
  }
}
