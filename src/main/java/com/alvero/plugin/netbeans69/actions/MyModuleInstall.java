/*
 * Starts a plugin server with a new profiler hook when the module is restored, and builds the
 * action that profiles the main project, adding the profile icon under both the small-icon key and
 * the icon-base key.
 */
package com.alvero.plugin.netbeans69.actions;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans69.source.ProfilerHook;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.openide.modules.ModuleInstall;
import org.openide.util.ImageUtilities;

public final class MyModuleInstall extends ModuleInstall {
  /**
   * Called on startup.
   */
  public void restored() {
    PluginServer.start(new ProfilerHook());
  }

  public static Action profileProject() {
    // The null icon argument leaves the factory-built action without an icon, so one is put in
    // below.
    Action action = MainProjectSensitiveActions.mainProjectSensitiveAction(
        new MyActionPerformer(), "Profile Main Project", null);

    final String icon16 = "com/alvero/plugin/netbeans69/actions/resources/profile.png";
    action.putValue("SmallIcon", new ImageIcon(ImageUtilities.loadImage(icon16)));
    action.putValue("iconBase", icon16);

    return action;
  }
}
