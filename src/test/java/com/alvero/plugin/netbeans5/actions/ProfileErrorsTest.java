/*
 * Runs the NetBeans 5 module's launch checks in an IDE session: the dialog shown when no main
 * project is set, the refusal for a freeform project, and the message shown when no integration
 * config exists. It borrows the project and setMain helpers from the NetBeans 6 test.
 */
package com.alvero.plugin.netbeans5.actions;

import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.Test;
import org.openide.util.SharedClassObject;

import stubs.ide.Ide;

/** The NetBeans 5 module's messages (the NetBeans 6 test lends its project folders). */
public class ProfileErrorsTest extends com.alvero.plugin.netbeans6.actions.ProfileErrorsTest {

    /**
     * This overrides the inherited test of the same name, so the NetBeans 6 checks do not run
     * again here.
     */
    @Test
    public void whatStopsALaunchIsShown() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans5/manifest.mf");
        int mark = IdeSession.mark();
        new MyActionPerformer().perform(null);
        IdeSession.await(mark, "dialog: The main project has not been set.");

        setMain(ide, project("org.netbeans.modules.ant.freeform", "http://www.netbeans.org/ns/freeform-project/1"));
        IdeSession.profile(ide, "'Profile' action does not support free form projects");

        // the IDE started before the profiler was installed
        setMain(ide, IdeSession.project("hello"));
        IdeIntegrationConfig.configFile.delete();
        // restored() is the module's startup hook; calling it with the config file gone repeats a
        // start that has no config.
        SharedClassObject.findObject(MyModuleInstall.class, true).restored();
        IdeSession.profile(ide, "No valid Acme Tracer plugin configuration settings are found.");
    }
}
