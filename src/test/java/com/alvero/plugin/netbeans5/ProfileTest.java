package com.alvero.plugin.netbeans5;

import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.AfterClass;
import org.junit.Test;

import stubs.ide.Ide;

/**
 * Profile Main Project of the NetBeans 5 module, on the Java, NetBeans module and web sample projects.
 */
public class ProfileTest {

    /**
     * This class runs the same profile steps as the NetBeans 6 test, so that test's copies of the
     * module project's build files are removed here too.
     */
    @AfterClass
    public static void removeCopies() {
        com.alvero.plugin.netbeans6.ProfileTest.removeCopies();
    }

    @Test
    public void profileMainProjectRunsEachKindOfProjectWithTheAgent() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans5/manifest.mf");
        // These are the options the NetBeans 6 test stores, so its expected agent line with
        // tracing and delay=7 holds here.
        AlveRoProfilerSettings2.getInstance().setExternalizedOptions("startup=12\nadditional-options2=delay=7\n");
        com.alvero.plugin.netbeans6.ProfileTest.profileMainProjectOfEachKind(ide);
    }
}
