/*
 * Context action that profiles one selected node by running its project's run-single target
 * through ProjectRunner. It is enabled only for exactly one node whose DataObject class name ends
 * in JspDataObject, HtmlDataObject, FormDataObject or JavaDataObject and that belongs to a
 * project. performAction repeats the project lookup and passes the node's lookup and DataObject
 * on. A static instance is shared through getInstance.
 */
package com.alvero.plugin.netbeans69.actions;

import com.alvero.plugin.netbeans69.project.ProjectRunner;
import com.alvero.plugin.netbeans70.source.ProjectHelper;

import javax.swing.ImageIcon;

import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.CookieAction;

public final class ProfileAction extends CookieAction {
  private static ProfileAction instance;

  public static ProfileAction getInstance() {
    // Lazily creates the shared action; because the constructor also stores itself, getInstance
    // returns the most recently constructed instance.
    if (instance == null) {
      instance = new ProfileAction();
    }

    return instance;
  }

  public ProfileAction() {
    ProfileAction.instance = this;
    final String icon16 = "com/alvero/plugin/netbeans69/actions/resources/profile.png";
    putValue("SmallIcon", new ImageIcon(ImageUtilities.loadImage(icon16)));
    putValue("iconBase", icon16);
  }

  @Override
  public String getName() {
    return "Profile with AlveRo";
  }

  @Override
  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  @Override
  protected boolean asynchronous() {
    // Returning false makes performAction run synchronously when invoked.
    return false;
  }

  @Override
  protected Class[] cookieClasses() {
    return null;
  }

  @Override
  protected int mode() {
    return CookieAction.MODE_EXACTLY_ONE;
  }

  @Override
  protected boolean enable(Node[] activatedNodes) {
    if (activatedNodes == null || activatedNodes.length == 0) {
      return false;
    }

    DataObject cookie = activatedNodes[0].getCookie(DataObject.class);
    if (cookie == null) {
      return false;
    }

    // Matching is by suffix of the runtime class name, so a class named, say, JavaDataObjectImpl
    // does not match and the action stays disabled.
    String objectClassName = cookie.getClass().getName();
    if (!(
        objectClassName.endsWith("JspDataObject") ||
        objectClassName.endsWith("HtmlDataObject") ||
        objectClassName.endsWith("FormDataObject") ||
        objectClassName.endsWith("JavaDataObject")
    )) {
      return false;
    }

    return ProjectHelper.getProjectOfNode(activatedNodes[0]) != null;
  }

  protected void performAction(Node[] activatedNodes) {
    Node activatedNode = activatedNodes[0];
    Project project = ProjectHelper.getProjectOfNode(activatedNode);

    // enable already required a project, so this only triggers if performAction is reached without
    // that check holding.
    if (project == null) {
      throw new IllegalStateException("Internal Error: the data object selected for profiling is " +
          "neither Class nor Java:" + activatedNode);
    }

    ProjectRunner.perform(project, "run-single", activatedNode.getLookup(),
        activatedNode.getCookie(DataObject.class));
  }
}
