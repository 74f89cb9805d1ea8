/*
 * Stand-in for an application server plug-in's StartServer (see StubServers): started in profile
 * mode, it runs the server process StubServer with the JVM options of the settings the IDE's
 * registered Profiler gives for the instance (ServerRegistry.getProfiler().getSettings), on the Java
 * platform they name. The process's output is printed as "<kind>: <line>".
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.modules.j2ee.deployment.plugins.api.ServerDebugInfo;
import org.netbeans.modules.j2ee.deployment.plugins.spi.StartServer;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.openide.filesystems.FileUtil;

/**
 * Unlike a server plug-in's StartServer, it starts the server only in profile mode:
 * supportsStartDeploymentManager is false, startDeploymentManager and startDebugging give null.
 */
public class StubStartServer extends StartServer {
    private final String uri;
    private Process process;

    public StubStartServer(String uri) {
        this.uri = uri;
    }

    @Override
    public ProgressObject startProfiling(Target target) {
        ProfilerServerSettings settings = ServerRegistry.getProfiler().getSettings(uri, false);
        List<String> command = new ArrayList<>();
        command.add(FileUtil.toFile(settings.getJavaPlatform().findTool("java")).getPath());
        command.addAll(Arrays.asList(settings.getJvmArgs()));
        command.addAll(Arrays.asList("-cp", classes(), StubServer.class.getName(), kind(uri)));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            return new Progress(StateType.FAILED, e.toString());
        }
        serve(process, kind(uri));
        // The progress is already COMPLETED when returned, before the process may have printed its
        // running line, so isRunning can still answer false right after this call.
        return new Progress(StateType.COMPLETED, kind(uri) + " started");
    }

    /** Once the server says it runs (the IDE's server plug-ins ask the server itself). */
    @Override
    public boolean isRunning() {
        return process != null && process.isAlive() && UP.contains(process);
    }

    @Override
    public ProgressObject stopDeploymentManager() {
        if (process != null) {
            // destroy only asks the process to end, and the COMPLETED progress below does not wait
            // for it.
            process.destroy();
        }
        return new Progress(StateType.COMPLETED, kind(uri) + " stopped");
    }

    @Override public boolean isAlsoTargetServer(Target target) { return true; }
    @Override public boolean supportsStartDeploymentManager() { return false; }
    @Override public ProgressObject startDeploymentManager() { return null; }
    @Override public boolean needsStartForConfigure() { return false; }
    @Override public boolean needsStartForTargetList() { return false; }
    @Override public boolean needsStartForAdminConfig() { return false; }
    @Override public boolean isDebuggable(Target target) { return false; }
    @Override public ProgressObject startDebugging(Target target) { return null; }
    @Override public ServerDebugInfo getDebugInfo(Target target) { return null; }

    static String kind(String uri) {
        return uri.substring(uri.indexOf(':') + 1);
    }

    /** Where StubServer's class is (the stand-ins' classes folder). */
    public static String classes() {
        try {
            return new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server processes that have said they run. */
    private static final Set<Process> UP = ConcurrentHashMap.newKeySet();

    /** Prints the server's output as "<name>: <line>" and ends the server with the IDE. */
    public static void serve(Process process, String name) {
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread pump = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(name + ": " + line);
                    if (line.endsWith(" running")) {
                        UP.add(process);
                    }
                }
            } catch (IOException e) {
                // the server ended
            }
        }, name + " output");
        pump.setDaemon(true);
        pump.start();
    }

    /** A server operation's progress: its state and message, sent to each listener. */
    public static class Progress implements ProgressObject {
        private final List<ProgressListener> listeners = new Vector<>();
        private volatile DeploymentStatus status;

        /**
         * A listener added after construction gets no event for this first state, and only notify
         * sends events.
         */
        public Progress(StateType state, String message) {
            status = status(state, message);
        }

        protected final void notify(StateType state, String message) {
            status = status(state, message);
            for (ProgressListener l : new ArrayList<>(listeners)) {
                l.handleProgressEvent(new ProgressEvent(this, null, status));
            }
        }

        private static DeploymentStatus status(StateType state, String message) {
            return new DeploymentStatus() {
                public StateType getState() { return state; }
                // Every status names the START command, even for the progress of
                // stopDeploymentManager and of the profiler's shutdown.
                public CommandType getCommand() { return CommandType.START; }
                public ActionType getAction() { return ActionType.EXECUTE; }
                public String getMessage() { return message; }
                public boolean isCompleted() { return state == StateType.COMPLETED; }
                public boolean isFailed() { return state == StateType.FAILED; }
                public boolean isRunning() { return state == StateType.RUNNING; }
            };
        }

        public DeploymentStatus getDeploymentStatus() { return status; }
        public TargetModuleID[] getResultTargetModuleIDs() { return new TargetModuleID[0]; }
        public ClientConfiguration getClientConfiguration(TargetModuleID id) { return null; }
        public boolean isCancelSupported() { return false; }
        public void cancel() { }
        public boolean isStopSupported() { return false; }
        public void stop() { }
        public void addProgressListener(ProgressListener l) { listeners.add(l); }
        public void removeProgressListener(ProgressListener l) { listeners.remove(l); }
    }
}
