/*
 * Profiles one selected node that holds a JSP, HTML, form or Java data object inside a project.
 * enable filters the selection by the data object's class name and by whether a project can be
 * found for it. performAction then reads only the first node and passes its project, lookup and
 * DataObject to ActionRunner under the command "run-single".
 */
package com.alvero.plugin.netbeans70.actions;

import com.alvero.plugin.netbeans70.source.ActionRunner;
import com.alvero.plugin.netbeans70.source.ProjectHelper;

import javax.swing.ImageIcon;

import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.CookieAction;

public final class ProfileAction extends CookieAction {
    public ProfileAction() {
        // Uses the same image resource as the action built in MyModuleInstall.profileProject, so
        // both show one icon.
        this.putValue("SmallIcon", new ImageIcon(ImageUtilities.loadImage("com/alvero/plugin/netbeans70/actions/resources/profile.png")));
        this.putValue("iconBase", "com/alvero/plugin/netbeans70/actions/resources/profile.png");
    }

    public String getName() {
        return "Profile with AlveRo";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * False makes performAction run in the calling thread instead of in the background.
     */
    protected boolean asynchronous() {
        return false;
    }

    /**
     * No cookie classes are listed; enable does its own check against the node's DataObject
     * instead.
     */
    protected Class[] cookieClasses() {
        return null;
    }

    /**
     * Exactly one node, so performAction can read only nodes[0].
     */
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    protected boolean enable(Node[] nodes) {
        // A null or empty selection disables the action before nodes[0] is read.
        if (nodes == null || nodes.length == 0) {
            return false;
        }
        DataObject dataObject = nodes[0].getCookie(DataObject.class);

        if (dataObject == null) {
            return false;
        }

        // Matching uses the suffix of the runtime class name, so any class whose name ends in one
        // of the four suffixes passes, for example one ending in JavaDataObject.
        String classname = dataObject.getClass().getName();

        if (!classname.endsWith("JspDataObject") && !classname.endsWith("HtmlDataObject") && !classname.endsWith("FormDataObject")
                && !classname.endsWith("JavaDataObject")) {
            return false;
        }

        // A node outside any project stays disabled, because performAction needs a project.
        return ProjectHelper.getProjectOfNode(nodes[0]) != null;
    }

    protected void performAction(Node[] activatedNodes) {
        Node activatedNode = activatedNodes[0];
        Project project = ProjectHelper.getProjectOfNode(activatedNode);
        // enable already required a project, so a null here throws instead of calling
        // ActionRunner.
        if (project == null) {
            throw new IllegalStateException("Internal Error: the data object selected for profiling is neither Class nor Java:" + activatedNode);
        }

        ActionRunner.run(project, "run-single", activatedNode.getLookup(), activatedNode.getCookie(DataObject.class));
    }
}
