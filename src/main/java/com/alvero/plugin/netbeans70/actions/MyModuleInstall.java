/*
 * Hooks the module into the IDE lifecycle. On restore it starts a PluginServer with a
 * SourceNavigator, and profileProject builds the profile action that follows the main project,
 * which ToolbarDropdownAction wraps.
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.ideplugin.PluginServer;
import com.alvero.plugin.netbeans70.source.SourceNavigator;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.openide.modules.ModuleInstall;
import org.openide.util.ImageUtilities;

public final class MyModuleInstall extends ModuleInstall {

    public MyModuleInstall() {
    }

    @Override
    public void restored() {
        // Runs each time the module is restored, and each run hands the server a new
        // SourceNavigator.
        PluginServer.start(new SourceNavigator());
    }


    public static Action profileProject() {
        // The label is a choice pattern keyed on {0}. With -1 it reads "Profile Main Project".
        // With 1 it adds {1}, as in "Profile Project (X)". With 3 it gives "Profile 3 Projects".
        Action profileAction = MainProjectSensitiveActions.mainProjectSensitiveAction(new MyActionPerformer(),
                "Profile {0,choice,-1#Main Project|0#Project|1#Project ({1})|1<{0} Projects}", null);

        profileAction.putValue("SmallIcon", new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans70/actions/resources/profile.png")));
        profileAction.putValue("iconBase", "com/alvero/plugin/netbeans70/actions/resources/profile.png");
        return profileAction;
    }
}
