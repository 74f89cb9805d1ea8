/*
 * Profiles a project through ProfileLauncher using the "run" command, or shows an OK-only message
 * dialog when no project is given.
 */
package com.alvero.plugin.netbeans5.actions;

import com.alvero.plugin.netbeans5.build.ProfileLauncher;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

final class MyActionPerformer implements ProjectActionPerformer {

  public boolean enable(final Project project) {
    // The action is always enabled, so a missing project is handled inside perform rather than by
    // disabling the action.
    return true;
  }

  public void perform(final Project project) {
    if (project == null) {
      DialogDisplayer.getDefault().notify(new NotifyDescriptor(
       "The main project has not been set.\n\n" +
       "Please set the main project (File | Set Main Project).",
       "Example Java Profiler 8.0.30 Plugin", NotifyDescriptor.DEFAULT_OPTION,
       NotifyDescriptor.PLAIN_MESSAGE, new Object[]{NotifyDescriptor.OK_OPTION},
       null));
    } else {
      // Passes the project's own lookup as the launch context.
      ProfileLauncher.profile(project, "run", project.getLookup(), null);
    }
  }
}
