/*
 * When the module is restored, it starts the plugin server with a SourceLocator. It then inserts
 * the shared ProfileAction into the file actions of four loaders, each named by class name. A
 * loader is found by loading its class through the ClassLoader from the default lookup and
 * matching it against the loaders the DataLoaderPool lists. profileProject builds a separate
 * action that follows the main project and delegates to MyActionPerformer.
 */
package com.alvero.plugin.netbeans6.actions;

import com.alvero.ide.PluginServer;
import com.alvero.plugin.netbeans6.source.SourceLocator;
import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.netbeans.spi.project.ui.support.MainProjectSensitiveActions;
import org.openide.ErrorManager;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataLoaderPool;
import org.openide.modules.ModuleInstall;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/*
 Manages a module's lifecycle.
 */
public final class MyModuleInstall extends ModuleInstall {
    /**
     * The server starts before any loader is patched. Each loader is patched by its own call with
     * its own catch, so a missing loader class does not stop the others.
     */
    public void restored() {
        PluginServer.start(new SourceLocator());

        addProfileActionToLoader("org.netbeans.modules.java.JavaDataLoader");
        addProfileActionToLoader("org.netbeans.modules.form.FormDataLoader");
        addProfileActionToLoader("org.netbeans.modules.web.core.jsploader.JspLoader");
        addProfileActionToLoader("org.netbeans.modules.html.HtmlLoader");
    }

    /**
     * Each call builds a new action; both the Swing icon and the "iconBase" key use the same image
     * path.
     */
    public static Action profileProject() {
        Action a = MainProjectSensitiveActions.mainProjectSensitiveAction(new MyActionPerformer(), "Profile Main Project", null);
        a.putValue(Action.SMALL_ICON, new ImageIcon(Utilities.loadImage("com/alvero/plugin/netbeans6/actions/resources/profile.png")));
        a.putValue("iconBase", "com/alvero/plugin/netbeans6/actions/resources/profile.png");
        return a;
    }

    private static void addProfileActionToLoader(String loaderClass) {
        DataLoaderPool pool = Lookup.getDefault().lookup(DataLoaderPool.class);
        try {
            // The class is resolved through the ClassLoader in the default lookup so classes from
            // other modules can be loaded. If the owning module is absent, ClassNotFoundException
            // is thrown and reported below as informational only.
            Class clazz = Class.forName(loaderClass, true, Lookup.getDefault().lookup(ClassLoader.class));
            DataLoader loader = null;
            Enumeration e = pool.allLoaders();
            while (e.hasMoreElements()) {
                Object dl = e.nextElement();
                // The check uses exact class equality, so an instance of a subclass of the named
                // loader does not match.
                if (dl.getClass().equals(clazz)) {
                    loader = (DataLoader) dl;
                    break;
                }
            }
            // The class exists but no instance of it is registered in the pool, so the loader is
            // left unchanged.
            if (loader == null) {
                System.err.println("No loader found for " + loaderClass);
                return;
            }
            Assertions.requireNonNull(loader);

            // insert the profile action right after the debug action
            ArrayList actions = new ArrayList(Arrays.asList(loader.getActions()));
            ArrayList newActions = new ArrayList(actions.size() + 1);
            // Every action is copied in order, and the profile action is added after each one
            // whose class name ends with "DebugWrapper"; null entries (menu separators) are copied
            // as they are. For example, [Open, XDebugWrapper, null, Delete] becomes [Open,
            // XDebugWrapper, Profile, null, Delete], and a list with no debug action comes out
            // unchanged.
            for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
                SystemAction action = (SystemAction) iterator.next();
                newActions.add(action);
                if (action != null && action.getClass().getName().endsWith("DebugWrapper")) {
                    newActions.add(ProfileAction.getInstance());
                }
            }

            loader.setActions((SystemAction[]) newActions.toArray(new SystemAction[newActions.size()]));
        } catch (ClassNotFoundException e) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
        }
    }
}
