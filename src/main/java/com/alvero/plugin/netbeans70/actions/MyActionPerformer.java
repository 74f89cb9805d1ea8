/*
 * Implements the main-project Profile action. It is always enabled, checks for a main project
 * itself, and then passes the project, the run command and the project's lookup to
 * ActionRunner.run.
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.ideplugin.PluginServer;
import com.alvero.plugin.netbeans70.source.ActionRunner;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

final class MyActionPerformer implements ProjectActionPerformer {

    /**
     * Enabling the action even with no main project lets the click reach perform, so the user sees
     * the message below instead of a disabled action.
     */
    public boolean enable(Project project) {
        return true;
    }

    public void perform(Project project) {
        if (project == null) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor(
                    "The main project has not been set.\n\nPlease set the main project (File | Set Main Project).",
                    PluginServer.PLUGIN_TITLE, NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.PLAIN_MESSAGE,
                    new Object[]{NotifyDescriptor.OK_OPTION}, null));
            return;
        }
        ActionRunner.run(project, ActionProvider.COMMAND_RUN, project.getLookup(), null);
    }
}
