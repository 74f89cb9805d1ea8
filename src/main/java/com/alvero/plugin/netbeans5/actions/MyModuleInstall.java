package com.alvero.plugin.netbeans5.actions;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans6.source.SourceLocator;

import javax.swing.Action;

import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.openide.modules.ModuleInstall;

/**
 * The NetBeans 5 module's start: the plugin server (a launch passes its port to the agent and reports
 * its start failure), and the layer's Profile Main Project action.
 */
public final class MyModuleInstall extends ModuleInstall {
    public void restored() {
        PluginServer.start(new SourceLocator());
    }

    public static Action profileProject() {
        return MainProjectSensitiveActions.mainProjectSensitiveAction(new MyActionPerformer(), "Profile Main Project", null);
    }
}
