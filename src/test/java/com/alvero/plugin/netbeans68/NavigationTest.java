package com.alvero.plugin.netbeans68;

import com.alvero.launcher.PluginServer;
import com.alvero.plugin.netbeans70.IdeSession;

import java.util.Arrays;

import org.junit.Test;

import stubs.ide.Ide;
import stubs.ui.ProfilerUiClient;

import static org.junit.Assert.*;

public class NavigationTest {

    private static String query(String... args) throws Exception {
        // The first argument is the query kind and the rest are its parameters, sent to the
        // plug-in server's port; true selects the 6.x query form.
        return ProfilerUiClient.query(PluginServer.getPort(), true, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    @Test
    public void opensTheClassMemberOrLineTheProfilerAsksFor() throws Exception {
        Ide ide = IdeSession.start("com/alvero/plugin/netbeans68/manifest.mf");
        assertEquals("reply 30001", query("ping"));
        ide.run("open " + IdeSession.project("hello"));
        // Polls up to 100 times, 300 ms apart (about 30 s), until demo.Hello is found, so the
        // later queries run against an indexed project.
        for (int i = 0; i < 100 && !query("class", "demo.Hello").equals("reply 31001 1"); i++) {
            Thread.sleep(300); // indexing
        }
        assertEquals("reply 31001 1 3", IdeSession.shown(query("class", "demo.Hello")));
        assertEquals("reply 31001 1 4", IdeSession.shown(query("class", "demo.Hello", "count")));
        assertEquals("reply 31001 1 18", IdeSession.shown(query("method", "demo.Hello", "greet", "java.lang.String", "int")));
        assertEquals("reply 33001 1 15", IdeSession.shown(query("line", "demo.Hello", "15")));
        assertEquals("reply 33001 1 26", IdeSession.shown(query("line", "demo.Hello$Inner", "26")));
        // An unknown class gets a count of 0 and opens nothing, so its reply is compared without
        // shown.
        assertEquals("reply 31001 0", query("class", "demo.Nope"));
    }
}
