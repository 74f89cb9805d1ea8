/*
 * Stand-in for the WebLogic server plug-in's output manager (the IDE's weblogic9 module): start()
 * shows the server process's output (printed as "weblogic: <line>").
 */
package org.netbeans.modules.j2ee.weblogic9.util;

import stubs.server.StubStartServer;

public final class WLOutputManager {
    private final Process process;

    public WLOutputManager(Process process, String uri) {
        this.process = process;
    }

    void start() {
        StubStartServer.serve(process, "weblogic");
    }
}
