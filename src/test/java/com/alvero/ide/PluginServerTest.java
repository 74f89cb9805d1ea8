/*
 * Drives the 6.x plug-in server over its socket with the query helper of the other
 * PluginServerTest, recording each IdeListener callback to check which listener method each
 * request form reaches and with what arguments. Setup saves an integration config that points at a
 * built agent library, starts the server, and then points the helper class's shared port at this
 * server so that query sends here.
 */
package com.alvero.ide;

import com.alvero.ProfilerEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.alvero.ideplugin.PluginServerTest.query;
import static org.junit.Assert.*;

/** The 6.x plug-in server (NetBeans 6): its request forms. */
public class PluginServerTest {
    static final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        ProfilerEnv.yjpDir.mkdirs();
        new IdeIntegrationConfig(new File("target/stub-profiler/lib/libstubagent.so").getAbsolutePath(), false).saveConfig();
        PluginServer.start(new IdeListener() {
            public boolean locateField(String className, String fieldName) {
                calls.add("member " + className + " " + fieldName);
                return true;
            }

            public boolean locateMethod(String className, String methodName, String[] parameterTypes) {
                calls.add("method " + className + "." + methodName + Arrays.toString(parameterTypes));
                return false;
            }

            public boolean locateLine(String className, int lineNumber) {
                calls.add("line " + className + ":" + lineNumber);
                return true;
            }
        });
        // Without this, query would send to whatever port the other test class last stored.
        com.alvero.ideplugin.PluginServerTest.port = PluginServer.getPort();
    }

    @Test
    public void parameterTypesFollowOnlyAMethodName() throws Exception {
        // With a field name and no method name, the count 2 is sent with no types after it, and
        // the field lookup's true comes back as 1.
        assertEquals(1, query(31000, 31001, "a.B", "count", null, 2));
        assertEquals(0, query(31000, 31001, "a.B", null, "run", 2, "int", "java.lang.String"));
        assertEquals(1, query(33000, 33001, "a.B", 7));
        assertEquals(Arrays.asList("member a.B count", "method a.B.run[int, java.lang.String]", "line a.B:7"), calls);
    }
}
