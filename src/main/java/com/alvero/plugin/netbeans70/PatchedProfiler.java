/*
 * Wraps the IDE's Java EE Profiler service so that server launches can carry a profiling agent.
 * Each Profiler method checks one combined delegation switch. While it is on, calls pass straight
 * to the wrapped instance. While it is off, the wrapper builds server settings itself, reports a
 * running state and acts as its own ProgressObject for shutdown. patchLookup installs the wrapper
 * by swapping the object held in the default Lookup's service item, and the public static
 * delegationEnabled flag is the state the Maven runner clears and restores around a profiled
 * deploy.
 */
package com.alvero.plugin.netbeans70;

import com.alvero.ideplugin.AgentOptions;
import com.alvero.ideplugin.JvmArchDetector;
import com.alvero.ideplugin.IdeLogger;
import com.alvero.ideplugin.SettingsModel;
import com.alvero.plugin.netbeans70.source.ProjectHelper;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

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
import org.netbeans.modules.j2ee.deployment.plugins.api.InstanceProperties;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerServerSettings;
import org.netbeans.modules.j2ee.deployment.profiler.api.ProfilerSupport;
import org.netbeans.modules.j2ee.deployment.profiler.spi.Profiler;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;

/**
 *  Patches Netbeans deployment manager Profiler service.
 */
public final class PatchedProfiler implements ProgressObject, Profiler {
    /**
     * The service instance found in Lookup before patching; every Profiler call is forwarded to it
     * while delegation is on.
     */
    private final Profiler delegate;
    /**
     * Cleared by the Maven runner before a profiled Java EE deploy and set again when that run
     * ends or cannot be tracked.
     */
    public static boolean delegationEnabled = true;

    /**
     * Delegation needs both this class's flag and ProfilerPatch.delegating to be true; if either
     * is false, the wrapper answers on its own.
     */
    private static boolean isDelegating() {
        return delegationEnabled && com.alvero.plugin.netbeans.ProfilerPatch.delegating;
    }

    public PatchedProfiler(Profiler delegate) {
        this.delegate = delegate;
    }

    public boolean attachProfiler(Map map) {
        // Without delegation nothing is attached, yet true is returned so the caller carries on.
        if (isDelegating()) return delegate.attachProfiler(map); else return true;
    }

    public ProfilerServerSettings getSettings(String instanceUrl) {
        // Without delegation this falls back to the two-argument form with verbose set to false.
        return isDelegating() ? delegate.getSettings(instanceUrl) : getSettings(instanceUrl, false);
    }


    /**
     * Turns a configured Java path into a normalized folder. A blank value means the IDE's own JDK
     * home and a missing path gives null. A file path is lifted two levels, so /opt/jdk/bin/java
     * becomes /opt/jdk.
     */
    private static FileObject resolveFolder(String javaHome) throws IOException {
        if (javaHome == null || javaHome.trim().length() < 1) return FileUtil.createFolder(FileUtil.normalizeFile(new File(getJavaHome())));
        File f = new File(javaHome);
        if (!f.exists()) return null;
        if (!f.isDirectory()) f = f.getParentFile().getParentFile();
        return FileUtil.createFolder(FileUtil.normalizeFile(f));
    }

    private static String getJavaHome() {
        String jh = System.getProperty("java.home");
        // Strips a trailing separator plus jre, four characters in all, so /usr/lib/jvm/jdk/jre
        // yields /usr/lib/jvm/jdk; other values pass through unchanged.
        if (jh.endsWith(File.separatorChar + "jre")) jh = jh.substring(0, jh.length() - 4);
        return jh;

    }

    /**
     * Reaches the deployment manager's declared getCommonServerSupport and getInstanceProperties
     * methods by reflection, reads the java.platform entry and resolves it to a folder path. Any
     * failure, including a missing method or a null at any step, yields null.
     */
    private static String getPlatformPath(DeploymentManager dm) {
        try {
            Method method = dm.getClass().getDeclaredMethod("getCommonServerSupport");
            method.setAccessible(true);
            Object commonServerSupport = method.invoke(dm);
            method = commonServerSupport.getClass().getDeclaredMethod("getInstanceProperties");
            method.setAccessible(true);
            Map instanceProperties = (Map) method.invoke(commonServerSupport);
            FileObject java = resolveFolder(((String) instanceProperties.get("java.platform")));
            return java != null ? java.getPath() : null;
        } catch (Throwable t) {
            // ignore
            return null;
        }
    }


    /**
     * Reads the domainRoot instance property, loads that domain's runtime properties through the
     * plugin class WLPluginProperties, then picks a Java home by vendor. Any failure returns null.
     */
    private static String getWeblogicJavaHome(DeploymentManager dm) {
        try {
            Method method = dm.getClass().getDeclaredMethod("getInstanceProperties");
            method.setAccessible(true);
            InstanceProperties instanceProperties = (InstanceProperties) method.invoke(dm);
            String domainRoot = instanceProperties.getProperty("domainRoot");
            method = dm.getClass().getClassLoader().loadClass("org.netbeans.modules.j2ee.weblogic9.WLPluginProperties").getDeclaredMethod("getRuntimeProperties", String.class);
            method.setAccessible(true);
            Properties props = (Properties) method.invoke(null, domainRoot);
            String vendor = instanceProperties.getProperty("vendor");
            Properties javaHome = (Properties) props.get("java_home");
            // Two specific vendor names map to their own keys. Otherwise the nested java_home
            // properties are looked up by vendor name, or by the empty key when vendor is null or
            // blank.
            String result = "Oracle".equals(vendor) ? props.getProperty("bea_java_home") : "Sun".equals(vendor) ? props.getProperty("sun_java_home") : vendor == null || vendor.trim().isEmpty() ? javaHome.getProperty("") : javaHome.getProperty(vendor);
            return result;
        } catch (Throwable t) {
            // ignore
            return null;
        }
    }

    public ProfilerServerSettings getSettings(String instanceUrl, boolean verbose) {
        if (isDelegating()) return delegate.getSettings(instanceUrl, verbose);
        ServerInstance si = ServerRegistry.getInstance().getServerInstance(instanceUrl);
        Project p = OpenProjects.getDefault().getMainProject();
        // The session name prefers the main project's name and uses the server's display name only
        // when no main project is open.
        String sessionName = p != null ? ProjectHelper.getProjectName(p) : si.getDisplayName();
        DeploymentManager dm = si.getDeploymentManager();

        String dmName = dm.getClass().getName();

        // The class name suffix picks the path handed to JvmArchDetector. Hk2 reads java.platform
        // and WL reads the domain's runtime properties. Any other server uses the install path of
        // its Java platform.
        boolean isHk2 = dmName.endsWith("Hk2DeploymentManager");
        boolean isWL = dmName.endsWith("WLDeploymentManager");

        JavaPlatform platform = si.getJ2eePlatform().getJavaPlatform();
        // A server without its own Java platform uses the IDE default, both for the fallback path
        // below and for the returned settings.
        if (platform == null) platform = JavaPlatform.getDefault();
        SettingsModel options = createOptions();
        JvmArchDetector.detect(options, isHk2 ? getPlatformPath(dm) : isWL ? getWeblogicJavaHome(dm) : ProjectHelper.getInstallPath(platform));

        // The agent path goes in unquoted; each JVM argument is its own array element.
        String agentArg = new AgentOptions(options, sessionName, "").toAgentPathArg(AgentOptions.QuoteStyle.QUOTE_NOTHING);

        // Hk2 servers get only the agent argument; every other server also gets
        // -Dcom.sun.enterprise.server.ss.ASQuickStartup=false. The third array is always empty.
        return new ProfilerServerSettings(platform, isHk2 ? new String[]{agentArg} : new String[]{agentArg, "-Dcom.sun.enterprise.server.ss.ASQuickStartup=false"}, new String[0]);
    }

    /**
     * Starts from the externalized plugin settings and adds the default delay on top.
     */
    private static SettingsModel createOptions() {
        SettingsModel options = new SettingsModel(AlveRoProfilerSettings2.getExternalizedOptions());
        options.addDefaultDelay();
        return options;
    }

    /**
     * When not delegating, this always reports the running state.
     */
    public int getState() {
        return isDelegating() ? delegate.getState() : ProfilerSupport.STATE_RUNNING;
    }

    public void notifyStarting() {
        if (isDelegating()) delegate.notifyStarting();
    }

    public ProgressObject shutdown() {
        if (isDelegating()) return delegate.shutdown();
        // Without delegation, shutdown completes at once: the status is set and listeners are told
        // before this object is returned as the progress handle.
        updateStatus(new ShutdownStatus());
        return this;
    }


    /**
     * Cancel and stop do nothing, matching the false answers of isCancelSupported and
     * isStopSupported.
     */
    public void cancel() {
    }

    public void stop() {
    }

    public boolean isCancelSupported() {
        return false;
    }

    public boolean isStopSupported() {
        return false;
    }

    public ClientConfiguration getClientConfiguration(TargetModuleID tmi) {
        return null;
    }

    /**
     * The listeners and status are shared with StatusNotifier; status stays null until the first
     * updateStatus call.
     */
    private final Vector<ProgressListener> listeners = new Vector<ProgressListener>();
    DeploymentStatus status;

    public TargetModuleID[] getResultTargetModuleIDs() {
        return null;
    }

    public DeploymentStatus getDeploymentStatus() {
        return status;
    }

    /**
     * A listener added after a non-running status was set still gets an event. StatusNotifier
     * re-sends that status on a background thread to every registered listener, not only the new
     * one.
     */
    public void addProgressListener(ProgressListener progressListener) {
        listeners.addElement(progressListener);
        boolean notify = status != null && !status.isRunning();
        if (notify) RequestProcessor.getDefault().post(new StatusNotifier(this));
    }

    void updateStatus(DeploymentStatus newStatus) {
        // The event carries no TargetModuleID. Status is stored before notifying, so
        // getDeploymentStatus already returns the new value inside the callbacks.
        ProgressEvent event = new ProgressEvent(this, null, newStatus);
        status = newStatus;
        ProgressListener[] listeners = null;

        // The list is copied under a lock and the callbacks run after it is released, so a
        // listener that adds or removes listeners does not change the current round.
        synchronized (this) {
            if (!this.listeners.isEmpty()) listeners = this.listeners.toArray(new ProgressListener[0]);
        }

        if (listeners != null) {
            ProgressListener[] copy = listeners;
            int length = copy.length;

            for (int i = 0; i < length; ++i) {
                ProgressListener listener = copy[i];
                listener.handleProgressEvent(event);
            }
        }
    }

    public void removeProgressListener(ProgressListener progressListener) {
        listeners.removeElement(progressListener);
    }

    /**
     * Replaces the Profiler instance held by the default Lookup's service item with a wrapper
     * around it, then checks the swap. Returns true at once if the wrapper is already installed.
     * Returns false after logging when there is no item, when the item class is not accepted, or
     * when the reflective write fails.
     */
    public static boolean patchLookup() {
        Lookup l = Lookup.getDefault();
        Lookup.Item<Profiler> item = l.lookupItem(new Lookup.Template<Profiler>(Profiler.class));
        if (item == null) {
            IdeLogger.logMessage("patchLookupForJee failed (1)");
            return false;
        }
        Profiler originalProfiler = item.getInstance();
        if (originalProfiler instanceof PatchedProfiler) {
            return true;
        }
        String klass = item.getClass().getName();
        // The swap writes a field named object, so only these two item class names are accepted.
        if (!"org.openide.util.lookup.MetaInfServicesLookup$P".equals(klass) && !"org.openide.util.lookup.MetaInfServicesLookup$Item".equals(klass)) {
            IdeLogger.logMessage("patchLookupForJee failed (2):" +  klass);
            return false;
        }

        try {
            Field field = item.getClass().getDeclaredField("object");
            field.setAccessible(true);
            field.set(item, new PatchedProfiler(originalProfiler));
        } catch (Exception e) {
            IdeLogger.logError("patchLookupForJee failed (3)", e);
            return false;
        }

        // A fresh lookup confirms that the service now resolves to the wrapper.
        Profiler profiler = Lookup.getDefault().lookup(Profiler.class);
        if (!(profiler instanceof PatchedProfiler)) {
            IdeLogger.logMessage("Patching failed: " + (profiler != null ? profiler.getClass().getName() : "null"));
            return false;
        }

        return true;
    }
}
