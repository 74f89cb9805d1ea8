/*
 * Handles the "Profile Main Project" action, which is always enabled. If no main project is passed
 * in, it shows a dialog asking the user to set one. Otherwise it hands the project, the "run"
 * target and the project's lookup to ProfileLauncher.
 */
package com.alvero.plugin.netbeans6.actions;

import com.alvero.plugin.netbeans6.source.ProfileLauncher;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;

final class MyActionPerformer implements ProjectActionPerformer {
    public boolean enable(Project project) {
        return true;
    }

    public void perform(Project project) {
        // A null project means no main project is set, so the dialog is shown and nothing is
        // profiled.
        if (project == null) {
            DialogDisplayer.getDefault().notify(
                    new NotifyDescriptor("The main project has not been set.\n\nPlease set the main project (File | Set Main Project).",
                            "AlveRo Java Profiler 8.0.30 Plugin",
                            NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.PLAIN_MESSAGE,
                            new Object[] {
                                    NotifyDescriptor.OK_OPTION
                            }, null));
            return;
        }

        // Profile the whole main project, using its lookup as the action context
        Lookup context = project.getLookup();

        // The data object argument is null because the whole project is profiled rather than a
        // single file.
        ProfileLauncher.profile(project, "run", context, null);
    }
}
