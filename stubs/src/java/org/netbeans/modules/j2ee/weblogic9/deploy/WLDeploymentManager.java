/*
 * Stand-in for the WebLogic server plug-in's deployment manager (the IDE's weblogic9 module), with
 * the members the profiler plug-ins call by reflection when they start the domain themselves: the
 * server process and its output manager are handed to it.
 */
package org.netbeans.modules.j2ee.weblogic9.deploy;

import org.netbeans.modules.j2ee.weblogic9.util.WLOutputManager;
import stubs.server.StubServers;

public final class WLDeploymentManager extends StubServers.Manager {
    private Process serverProcess;
    private WLOutputManager outputManager;

    public WLDeploymentManager(String uri) {
        super(uri);
    }

    public String getURI() {
        return uri;
    }

    void setServerProcess(Process serverProcess) {
        this.serverProcess = serverProcess;
    }

    void setOutputManager(WLOutputManager outputManager) {
        this.outputManager = outputManager;
    }
}
