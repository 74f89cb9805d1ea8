/*
 * Context-menu action that profiles one selected Java, form, JSP or HTML file. It is enabled only
 * for a node whose DataObject class name matches one of those four types and whose owning project
 * can be found. Performing it passes the project, the "run-single" target, the node's lookup and
 * the DataObject to ProfileLauncher. One shared instance is kept so that loaders can put it into
 * their action lists.
 */
package com.alvero.plugin.netbeans6.actions;

import com.alvero.plugin.netbeans6.source.ProjectUtils2;
import com.alvero.plugin.netbeans6.source.ProfileLauncher;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.api.project.Project;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Utilities;
import org.openide.util.actions.CookieAction;

public final class ProfileAction extends CookieAction {
    /**
     * Holds the most recently constructed instance. The constructor overwrites it, so getInstance
     * returns whichever object was built last, or builds one if none exists.
     */
    private static ProfileAction instance;

    public static ProfileAction getInstance() {
        if (instance == null) instance = new ProfileAction();
        return instance;
    }

    public ProfileAction() {
        instance = this;
        putValue(Action.SMALL_ICON, new ImageIcon(Utilities.loadImage("com/alvero/plugin/netbeans6/actions/resources/profile.png")));
        putValue("iconBase", "com/alvero/plugin/netbeans6/actions/resources/profile.png");
    }

    public String getName() {
        return "Profile with AlveRo";
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returning false makes performAction run synchronously on the calling thread rather than in
     * the background.
     */
    protected boolean asynchronous() {
        return false;
    }

    /**
     * No cookie classes are declared; the enable override below does its own DataObject checks.
     */
    protected Class[] cookieClasses() {
        return null;
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    /**
     * Only nodes[0] is examined. Matching is by class-name suffix, so a DataObject class ending in
     * "JavaDataObject" passes, while a subclass with a different suffix does not.
     */
    protected boolean enable(Node[] nodes) {
        if (nodes == null || nodes.length == 0) return false;
        DataObject obj = nodes[0].getCookie(DataObject.class);
        if (obj == null) return false;

        String dataObjectClassName = obj.getClass().getName();
        boolean actionApplicable = dataObjectClassName.endsWith("JspDataObject")
                || dataObjectClassName.endsWith("HtmlDataObject") || dataObjectClassName.endsWith("FormDataObject")
                || dataObjectClassName.endsWith("JavaDataObject");

        if (!actionApplicable) return false;

        Project p = ProjectUtils2.getOwnerProject(nodes[0]);
        if (p == null) return false;

        return true;
    }

    /**
     * This relies on enable having found an owner project; if the project is gone by now, an
     * IllegalStateException is thrown instead of profiling.
     */
    protected void performAction(Node[] nodes) {
        final Node root = nodes[0];
        Project project = ProjectUtils2.getOwnerProject(root);
        if (project == null) {
            // should never happen
            throw new IllegalStateException("Internal Error: the data object selected for profiling is neither Class nor Java:" + root);
        }
        DataObject obj = root.getCookie(DataObject.class);
        ProfileLauncher.profile(project, "run-single", root.getLookup(), obj);
    }
}
