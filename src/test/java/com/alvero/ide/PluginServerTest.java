package com.alvero.ide;

import com.alvero.ProfilerEnv;
import com.alvero.protocol.PacketIO;
import com.alvero.protocol.ProtocolException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.alvero.ideplugin.PluginServerTest.query;
import static com.alvero.ideplugin.PluginServerTest.send;
import static org.junit.Assert.*;

/** The 6.x plug-in server (NetBeans 6): its request forms and what it does with bad ones. */
public class PluginServerTest {
    static final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        ProfilerEnv.yjpDir.mkdirs();
        new IdeIntegrationConfig(new File("target/stub-profiler/lib/libstubagent.so").getAbsolutePath(), false).saveConfig();
        PluginServer.start(new IdeListener() {
            public boolean locateMethod(String className, String memberName) {
                calls.add("member " + className + " " + memberName);
                return true;
            }

            public boolean locateMethodByDescriptor(String className, String methodName, String[] parameterTypes) {
                calls.add("method " + className + "." + methodName + Arrays.toString(parameterTypes));
                return false;
            }

            public boolean locateLine(String className, int lineNumber) {
                calls.add("line " + className + ":" + lineNumber);
                return true;
            }
        });
        com.alvero.ideplugin.PluginServerTest.port = PluginServer.getPort();
    }

    @Test
    public void parameterTypesFollowOnlyAMethodName() throws Exception {
        assertEquals(1, query(31000, 31001, "a.B", "count", null, 2));
        assertEquals(0, query(31000, 31001, "a.B", null, "run", 2, "int", "java.lang.String"));
        assertEquals(1, query(33000, 33001, "a.B", 7));
        assertEquals(Arrays.asList("member a.B count", "method a.B.run[int, java.lang.String]", "line a.B:7"), calls);
    }

    @Test
    public void badRequestsGetAnErrorAndTheServerGoesOn() throws Exception {
        for (Object[] request : new Object[][] {{31000, null, "f", null, 0}, {31000, "a.B", null, "run", -1}, {33000, "a.B", -1}, {99999}}) {
            try {
                PacketIO.readResponse(send((Integer) request[0], Arrays.copyOfRange(request, 1, request.length)), "failed");
                fail();
            } catch (ProtocolException e) {
                String error = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                assertTrue(error, error.matches("classname is null|parameterCount: -1|lineNumber: -1|Unknown packet type: 99999.*"));
            }
        }
        // a malformed string (negative length) drops the connection only
        send(31000, -5).read();
        assertEquals(30001, PacketIO.readResponse(send(30000), "failed"));
    }
}
