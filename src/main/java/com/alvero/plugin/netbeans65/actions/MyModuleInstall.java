/*
 * Holds the module start and the layer's Profile actions. restored() starts the plugin server with
 * a SourceOpener, which answers navigation queries. Both action factories wrap the same Performer
 * type, which hands ProjectProfileLauncher either a project or a file's owning project together
 * with that file's DataObject.
 */
package com.alvero.plugin.netbeans65.actions;

import com.alvero.ide.PluginServer;

import javax.swing.Action;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.support.FileActionPerformer;
import org.netbeans.spi.project.ui.support.FileSensitiveActions;
import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.netbeans.spi.project.ui.support.ProjectActionPerformer;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.modules.ModuleInstall;
import org.openide.util.lookup.Lookups;

/**
 * Starts the plugin server with SourceOpener; the layer's Profile actions (the main project, one
 * file of a project) hand on to ProjectProfileLauncher.
 */
public final class MyModuleInstall extends ModuleInstall {
  public void restored() {
    PluginServer.start(new SourceOpener());
  }

  public static Action profileProject() {
    return MainProjectSensitiveActions.mainProjectSensitiveAction(new Performer(), "Profile Main Project", null);
  }

  public static Action profileFile() {
    return FileSensitiveActions.fileSensitiveAction(new Performer(), "Profile with AlveRo", null);
  }

  /**
   * One performer serves both actions. The project overloads launch the run target with the
   * project's lookup, and the file overloads launch run-single with a lookup holding only the
   * file's DataObject.
   */
  private static final class Performer implements ProjectActionPerformer, FileActionPerformer {
    public boolean enable(Project project) {
      return project != null;
    }

    public void perform(Project project) {
      ProjectProfileLauncher.profile(project, "run", project.getLookup(), null);
    }

    public boolean enable(FileObject file) {
      // The action is enabled only for files that belong to a project, so perform can count on
      // FileOwnerQuery finding an owner.
      return FileOwnerQuery.getOwner(file) != null;
    }

    public void perform(FileObject file) {
      try {
        DataObject active = DataObject.find(file);
        ProjectProfileLauncher.profile(FileOwnerQuery.getOwner(file), "run-single", Lookups.singleton(active), active);
      } catch (DataObjectNotFoundException e) {
        // The checked DataObjectNotFoundException is rethrown unchecked, since an override of
        // perform cannot add a checked exception.
        throw new IllegalStateException(e);
      }
    }
  }
}
