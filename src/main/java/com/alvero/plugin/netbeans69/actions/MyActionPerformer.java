/*
 * Project action that is always enabled: with no project it shows a plain dialog with only an OK
 * button asking the user to set a main project. Otherwise it hands the project to ProjectRunner
 * with the standard run command and the project's own lookup as the action context.
 */
package com.alvero.plugin.netbeans69.actions;

import com.alvero.plugin.netbeans69.project.ProjectRunner;

import javax.swing.JOptionPane;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

final class MyActionPerformer implements ProjectActionPerformer {

    public boolean enable(Project project) {
        return true;
    }

    public void perform(final Project project) {
        if (project == null) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor(
                    "The main project has not been set.\n\nPlease set the main project (File | Set Main Project).",
                    "AlveRo Java Profiler 8.0.30 Plugin",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    new Object[]{NotifyDescriptor.OK_OPTION}, null
            ));
            return;
        }

        ProjectRunner.perform(project, ActionProvider.COMMAND_RUN, project.getLookup(), null);
    }

}
