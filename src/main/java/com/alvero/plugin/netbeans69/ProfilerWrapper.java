/*
 * Wraps the IDE's registered Profiler so that profiling can run through this plugin's own agent
 * instead. When the public flag `enabled` and `ProfilerPatch.delegating` are both true, every
 * Profiler call is forwarded to the wrapped instance. Otherwise the wrapper answers by itself: it
 * reports attach success and a running state, builds server settings that carry the agent command
 * line, and completes shutdown at once. For shutdown it acts as its own ProgressObject, keeping
 * `status` and `listeners` as shared state. `patchLookup` installs the wrapper by swapping the
 * instance held inside the default Lookup's item for Profiler.
 */
package com.alvero.plugin.netbeans69;

import com.alvero.agent.AgentCommandBuilder;
import com.alvero.agent.AgentOptions;
import com.alvero.plugin.netbeans70.source.ProjectHelper;
import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.modules.j2ee.deployment.impl.ServerInstance;
import org.netbeans.modules.j2ee.deployment.impl.ServerRegistry;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerSupport;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;

public final class ProfilerWrapper implements Profiler, ProgressObject {
  private DeploymentStatus status;
  private Vector listeners;
  private final Profiler delegate;

  /**
   * Public and mutable; it is read on every call through `isEnabled`, so flipping it switches
   * behaviour for calls already in flight elsewhere.
   */
  public static boolean enabled = true;

  private static boolean isEnabled() {
    return enabled && ProfilerPatch.delegating;
  }
  
  public ProfilerWrapper(Profiler profiler) {
    delegate = profiler;
  }

  /**
   * In non-delegating mode this reports success without attaching anything.
   */
  public final boolean attachProfiler(Map param) {
    if (isEnabled()) {
      return delegate.attachProfiler(param);
    } else {
      return true;
    }
  }

  public final ProfilerServerSettings getSettings(String serverid) {
    if (isEnabled()) {
      return delegate.getSettings(serverid);
    } else {
      // Calls the two-argument overload with reset false; that overload ignores `reset` when not
      // delegating.
      return getSettings(serverid, false);
    }
  }

  public final ProfilerServerSettings getSettings(String serverid, boolean reset) {
    if (isEnabled()) {
      return delegate.getSettings(serverid, reset);
    } else {
      // The id must name a registered server, because the instance is used below without a check.
      final ServerInstance instance = ServerRegistry.getInstance().getServerInstance(serverid);
      final String name;
      // The agent is labelled with the main project's name when there is one, otherwise with the
      // server's display name.
      final Project mainProject = OpenProjects.getDefault().getMainProject();
      if (mainProject != null) {
        name = ProjectHelper.getProjectName(mainProject);
      } else {
        name = instance.getDisplayName();
      }
      final DeploymentManager dm = instance.getDeploymentManager();
      // Decided by class-name suffix: an Hk2DeploymentManager gets only the agent option, and any
      // other manager also gets `-Dcom.sun.enterprise.server.ss.ASQuickStartup=false`.
      final boolean isHk2 = dm.getClass().getName().endsWith("Hk2DeploymentManager");
      // A server without its own Java platform falls back to the IDE default platform.
      final JavaPlatform javaPlatform = instance.getJ2eePlatform().getJavaPlatform();
      
      String options = AgentCommandBuilder.create(buildAgentOptions(), name, AgentCommandBuilder.Target.REMOTE);
      return new ProfilerServerSettings(
        javaPlatform == null ? JavaPlatform.getDefault() : javaPlatform,
        isHk2 ? new String[]{options} : new String[]{
          options,
          "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false"
        },
        new String[0]
      );
    }
  }

  /**
   * Starts from the externalized settings and appends a delay only when the text `delay=` appears
   * nowhere in `additionalOptions`, e.g. "foo" becomes "foo,delay=10000" while "delay=5000" is
   * left unchanged.
   */
  private static AgentOptions buildAgentOptions() {
    final AgentOptions options = new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions());
    if (!options.additionalOptions.contains("delay=")) {
      // add a 10 second delay unless one is already set
      options.additionalOptions += ",delay=10000";
    }
    return options;
  }
  
  /**
   * Reporting STATE_RUNNING in non-delegating mode means callers never wait for a profiler state
   * change.
   */
  public final int getState() {
    if (isEnabled()) {
      return delegate.getState();
    } else {
      return ProfilerSupport.STATE_RUNNING;
    }
  }

  public final void notifyStarting() {
    if (isEnabled()) {
      delegate.notifyStarting();
    }
  }

  /**
   * In non-delegating mode a COMPLETED status is fired synchronously to the listeners already
   * registered, and then this object is returned as the ProgressObject; listeners added later
   * receive it through the replay in `addProgressListener`.
   */
  public final ProgressObject shutdown() {
    if (isEnabled()) {
      return delegate.shutdown();
    } else {
      updateStatus(new StatusMessage("Server stopped", StateType.COMPLETED));
      return this;
    }
  }

  /**
   * Both are no-ops, matching `isCancelSupported` and `isStopSupported` returning false.
   */
  public final void cancel() {}

  public final void stop() {}

  public final boolean isCancelSupported() { return false; }

  public final boolean isStopSupported() { return false; }

  public final TargetModuleID[] getResultTargetModuleIDs() { return null; }
  

  public final DeploymentStatus getDeploymentStatus() { return status; }

  public final void addProgressListener(ProgressListener progressListener) {
    if (listeners == null) {
      listeners = new Vector();
    }
    listeners.addElement(progressListener);
    // A listener registered after a finished status still learns of it: the status is re-fired on
    // the RequestProcessor, and `updateStatus` then notifies every registered listener, not only
    // the new one.
    if (status != null && !status.isRunning()) {
      RequestProcessor.getDefault().post(new java.lang.Runnable() {
        public void run() {
          updateStatus(status);
        }
      });
    }
  }

  /**
   * The event carries no TargetModuleID. The status is stored before notifying, so
   * `getDeploymentStatus` already returns it inside listener callbacks.
   */
  private void updateStatus(final DeploymentStatus _status) {
    final ProgressEvent progressEvent = new ProgressEvent(this, null, _status);
    status = _status;
    Vector toNotify = null;
    // Listeners are notified from a copy taken under the lock, so a callback that adds or removes
    // a listener does not disturb the loop.
    synchronized(this) {
      if (listeners != null) {
        toNotify = (Vector) listeners.clone();
      }
    }
    if (toNotify != null) {
      for (int i = 0; i < toNotify.size(); i++) {
        ((ProgressListener) toNotify.elementAt(i)).handleProgressEvent(progressEvent);
      }
    }
  }

  public final void removeProgressListener(ProgressListener progressListener) {
    if (listeners == null) return;
    listeners.removeElement(progressListener);
  }

  public final ClientConfiguration getClientConfiguration(TargetModuleID module) {
    return null;
  }

    /**
     * Returns true when the Lookup now serves a ProfilerWrapper, including when it already did.
     * Returns false when no Profiler is registered, when the item is of an unsupported class, or
     * when the reflective swap or the check afterwards fails.
     */
    public static boolean patchLookup() {
        final Lookup.Item item = Lookup.getDefault().lookupItem(new Lookup.Template(Profiler.class));
        if (item == null) return false;

        Profiler original = (Profiler) item.getInstance();
        if (original instanceof ProfilerWrapper) {
          // already patched 
          return true;
        }
        if (!"org.openide.util.lookup.MetaInfServicesLookup$P".equals(item.getClass().getName()) && !"org.openide.util.lookup.MetaInfServicesLookup$Item".equals(item.getClass().getName())) {
          // the instance can only be replaced in this lookup item implementation ($Item: its name in the served lookup)
          return false;
        }

        try {
          // Depends on those item classes holding their instance in a declared field named
          // `object`; any reflection error returns false.
          final Field field = item.getClass().getDeclaredField("object");
          field.setAccessible(true);
          field.set(item, new ProfilerWrapper(original));
        } catch (Exception e) {
          return false;
        }

        // A fresh lookup confirms that the swap took effect, and the class actually served is
        // printed when it did not.
        final Object profiler = Lookup.getDefault().lookup(Profiler.class);
        if (!(profiler instanceof ProfilerWrapper)) {
          System.out.println("Patching failed: " + (profiler != null ? profiler.getClass().getName() : "null"));
          return false;
        }
        return true;
    }

    /**
     * Only `shutdown` creates it, so action and command are fixed to EXECUTE and STOP, and only
     * `state` and `message` vary.
     */
    private static final class StatusMessage implements DeploymentStatus{
        private final StateType state;
        private final String message;

        public StatusMessage(String msg, StateType st) {
            message = msg;
            state = st;
        }
        
        public final ActionType getAction() {
            return ActionType.EXECUTE;
        }

        public final CommandType getCommand() {
            return CommandType.STOP;
        }

        public final boolean isCompleted() {
            return state == StateType.COMPLETED;
        }

        public final boolean isFailed() {
            return state == StateType.FAILED;
        }

        public final String getMessage() {
            return message;
        }

        public final boolean isRunning() {
            return state == StateType.RUNNING;
        }

        public final StateType getState() {
            return state;
        }

    }
}
