/*
 * Stand-in for the IDE's profiler service (the Profiler that j2eeserver needs registered to start a
 * server in profile mode): it adds no JVM options of its own and reports its agent as running.
 * Registered in stubs/src/resources/META-INF/services.
 */
package stubs.server;

import java.util.Map;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.ProgressObject;
import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerSupport;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;

public final class StubProfiler implements Profiler {
    @Override public void notifyStarting() { }
    @Override public boolean attachProfiler(Map projectProperties) { return true; }
    @Override public ProfilerServerSettings getSettings(String serverInstanceID) { return getSettings(serverInstanceID, false); }
    /**
     * Always RUNNING, where the IDE's profiler reports its agent's actual state.
     */
    @Override public int getState() { return ProfilerSupport.STATE_RUNNING; }
    @Override public ProgressObject shutdown() { return new StubStartServer.Progress(StateType.COMPLETED, "profiler detached"); }

    @Override
    public ProfilerServerSettings getSettings(String serverInstanceID, boolean verbose) {
        return new ProfilerServerSettings(JavaPlatform.getDefault(), new String[0], new String[0]);
    }
}
