/*
 * Checks that the options panel shows the stored settings, that choosing tracing and pressing OK
 * stores startup=12, and that the next Profile Main Project launches with tracing and the stored
 * delay=3.
 */
package com.alvero.plugin.netbeans6;

import com.alvero.plugin.netbeans6.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.IdeSession;

import org.junit.Test;

import stubs.ide.Ide;

import static org.junit.Assert.*;

public class OptionsTest {

    @Test
    public void anAppliedChangeIsStoredAndReadByTheNextLaunch() throws Exception {
        Ide ide = Session.start();
        AlveRoProfilerSettings2.getInstance().setExternalizedOptions("additional-options2=delay=3\n");
        ide.run("options AlveRoOptionsPanel");
        IdeSession.await(0, "options AlveRoOptionsPanel: true");
        assertTrue(IdeSession.button("Startup with sampling").isSelected());
        ide.run("press Startup with tracing");
        ide.run("press OK");
        assertTrue(AlveRoProfilerSettings2.getInstance().getExternalizedOptions().contains("startup=12"));

        ide.run("open " + IdeSession.project("hello"));
        ide.run("main " + IdeSession.project("hello"));
        int mark = IdeSession.mark();
        ide.run("invoke Profile Main Project");
        assertTrue(IdeSession.await(mark, "BUILD SUCCESSFUL").contains("STUB AGENT loaded: tracing,"));
        // The stored additional options come after noj2ee and before the session name in the
        // agent's options.
        assertTrue(IdeSession.printedSince(mark).contains(",noj2ee,delay=3,sessionname="));
    }
}
