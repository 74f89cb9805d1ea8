/*
 * Stand-in for the WebLogic server plug-in's StartServer (the IDE's weblogic9 module), which the
 * profiler plug-ins reach by reflection: a started server's process sits in its field serverProcess
 * (set by whoever ran the domain's start script), and WLServerProgress is the progress of a start,
 * moved on by notifyStart. Messages are in Bundle.properties next to it.
 */
package org.netbeans.modules.j2ee.weblogic9.optional;

import javax.enterprise.deploy.shared.StateType;
import stubs.server.StubStartServer;

public final class WLStartServer extends StubStartServer {
    private Process serverProcess;

    public WLStartServer() {
        super("stubserver:weblogic");
    }

    @Override
    public boolean isRunning() {
        return serverProcess != null && serverProcess.isAlive();
    }

    public static final class WLServerProgress extends Progress {
        public WLServerProgress(Object source) {
            super(StateType.RUNNING, "");
        }

        void notifyStart(StateType state, String message) {
            notify(state, message);
        }
    }
}
