/*
 * Launches a Maven project's run action with the profiling agent added, driving the IDE's Maven
 * module through reflection. runAsync posts a MavenRunTask. runMaven checks the packaging and
 * builds a run configuration from the project's lookup and token replacements. It adds the agent
 * to exec.args for jar, to netbeans.run.params with -J for nbm packagings, and for war, ear and
 * ejb it installs PatchedProfiler and turns its delegation off. For that last path, the finally
 * block watches the started task so delegation comes back on when the task ends, or at once when
 * the task cannot be found.
 */
package com.alvero.plugin.netbeans70.maven;

import com.alvero.ideplugin.AgentOptions;
import com.alvero.ideplugin.IdeLogger;
import com.alvero.ideplugin.SettingsModel;
import com.alvero.plugin.netbeans70.PatchedProfiler;
import com.alvero.plugin.netbeans70.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.source.ActionRunner;
import com.alvero.plugin.netbeans70.source.ProjectHelper;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.java.platform.JavaPlatform;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.AuxiliaryProperties;
import org.openide.execution.ExecutionEngine;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public final class MavenRunner {

    /**
     * One action name is used for run config creation, token conversion and task naming.
     */
    private final static String RUN_ACTION = "run";

    /**
     * Returns at once; the work runs on the default RequestProcessor.
     */
    public static void runAsync(Project p, FileObject source) {
        RequestProcessor.getDefault().post(new MavenRunTask(p, source));
    }

    /**
     * Failures are logged and shown as a message, apart from silent returns for a missing or
     * foreign ActionProvider and for prepareSettings returning false.
     */
    static void runMaven(Project p, FileObject source) {
        String name = null;
        boolean patched = false;
        try {
            String packaging1 = getPackagingType(p);
            // A null packaging means the project's lookup holds no Maven project object.
            if (packaging1 == null) throw new Exception("Cannot obtain project information");
            // Lowercased so that, for example, WAR matches war.
            String packaging =  packaging1.toLowerCase();

            boolean usePatchedLookup = "war".equals(packaging) || "ear".equals(packaging) || "ejb".equals(packaging);
            boolean isNbmProject = "nbm".equals(packaging) || "nbm-application".equals(packaging);
            boolean isPlainJar = "jar".equals(packaging);

            // Any other packaging, such as pom, stops here and is reported by the catch block
            // below.
            if (!usePatchedLookup && !isNbmProject && !isPlainJar) throw new Exception("Unsupported Maven project type: " + packaging);

            ActionProvider provider = p.getLookup().lookup(ActionProvider.class);

            if (provider == null) return;

            // Only the Maven module's own provider is accepted, since setupTaskName and runGoal
            // are later called on it by reflection.
            if (!"org.netbeans.modules.maven.ActionProviderImpl".equals(provider.getClass().getName())) return;

            Lookup origLookup;

            // With a source file, its DataObject is added to the lookup so the action can see it;
            // if none exists, the default lookup is used.
            if (source != null) {
                try {
                    DataObject dobj = DataObject.find(source);
                    origLookup = new ProxyLookup(Lookup.getDefault(), Lookups.fixed(new Object[]{dobj}));
                } catch (DataObjectNotFoundException ex) {
                    // ignore
                    origLookup = Lookup.getDefault();
                }
            } else {
                origLookup = Lookup.getDefault();
            }

            // On the event thread, the whole run is reposted through SafeMavenRunTask and this
            // call returns. Nothing has been patched yet, so the finally block does nothing.
            if (EventQueue.isDispatchThread()) {
                RequestProcessor.getDefault().post(new SafeMavenRunTask(p, source));
                return;
            }

            // The project's class loader reaches the Maven module's internal classes, which are
            // loaded by name below.
            ClassLoader loader = p.getClass().getClassLoader();

            Map replaceTokens = collectReplacements(loader, p, origLookup);

            // The replacement token map is added as a lookup instance beside the original lookup.
            Lookup lookup = new ProxyLookup(origLookup, Lookups.fixed(replaceTokens));

            Method method = loader.loadClass("org.netbeans.modules.maven.execute.ActionToGoalUtils").getDeclaredMethod("createRunConfig", String.class, p.getClass(), Lookup.class);
            method.setAccessible(true);

            // createRunConfig gives null when the run action has no mapping.
            Object runConfig = method.invoke(null, RUN_ACTION, p, lookup);
            if (runConfig == null) {
                ActionRunner.showMessage("No handling for action: " + RUN_ACTION);
                return;
            }

            Class<?> runConfigClass = loader.loadClass("org.netbeans.modules.maven.api.execute.RunConfig");

            Method setPropertyMethod = runConfigClass.getDeclaredMethod("setProperty", String.class, String.class);
            setPropertyMethod.setAccessible(true);

            AuxiliaryProperties aux = p.getLookup().lookup(AuxiliaryProperties.class);
            // The JDK platform hint is read from the shared project properties and mapped to an
            // installed platform.
            String platformName = aux.get("netbeans.hint.jdkPlatform", true);
            JavaPlatform platform = ProjectHelper.findPlatformByAntName(platformName);

            SettingsModel options = new SettingsModel(AlveRoProfilerSettings2.getExternalizedOptions());
            boolean ok = ActionRunner.prepareSettings(options, platform);
            if (!ok) return;

            String profilerSessionName = ProjectHelper.getProjectName(p);
            // The agent argument uses the QUOTE_SPACES_ON_UNIX style, unlike the unquoted form
            // used for server settings.
            String jvmArgs = new AgentOptions(options, profilerSessionName, "").toAgentPathArg(AgentOptions.QuoteStyle.QUOTE_SPACES_ON_UNIX);

            Method getProperties = runConfigClass.getDeclaredMethod("getProperties");
            getProperties.setAccessible(true);
            // The current properties are read first so the agent argument goes in front of any
            // existing arguments rather than replacing them.
            Map <String, String> properties = (Map <String, String>) getProperties.invoke(runConfig);

            if (isPlainJar) {
                String oldValue = properties.get("exec.args");
                // An existing value X becomes the quoted agent argument, a space and X; with no
                // old value, a trailing space remains.
                setPropertyMethod.invoke(runConfig, "exec.args", "\"" + jvmArgs + "\" " + (oldValue != null ? oldValue : ""));
            } else if (isNbmProject) {
                String oldValue = properties.get("netbeans.run.params");
                // The -J prefix sits inside the quotes, keeping prefix and agent argument together
                // as one quoted token ahead of any old parameters.
                setPropertyMethod.invoke(runConfig, "netbeans.run.params", "\"-J" + jvmArgs + "\" " + (oldValue != null ? oldValue : ""));
            } else if (usePatchedLookup) {
                // Java EE runs get no agent argument here. Instead, the Profiler service is
                // swapped and delegation turned off, so PatchedProfiler.getSettings builds the
                // agent settings, and profile mode is switched on.
                boolean lookupPatched = patchJeeLookup();
                if (!lookupPatched)  throw new Exception("Patching Lookup for Java EE failed");
                setPropertyMethod.invoke(runConfig, "netbeans.deploy.profilemode", "true");
                // From here on, the finally block will look for the started task and restore
                // delegation.
                patched = true;
            }

            // The task name is set up with the original lookup, without the token map.
            invokeMethod(provider,"setupTaskName", new Class<?>[]{String.class, runConfigClass, Lookup.class}, new Object[]{RUN_ACTION, runConfig, origLookup});

            if (patched) {
                Method getDisplayNameMethod = runConfigClass.getDeclaredMethod("getTaskDisplayName");
                getDisplayNameMethod.setAccessible(true);
                // This display name is what attachToRunningTask compares against the running task
                // names.
                name = (String) getDisplayNameMethod.invoke(runConfig);
            }

            Class<?> runUtils = loader.loadClass("org.netbeans.modules.maven.api.execute.RunUtils");

            try {
                Method run = runUtils.getDeclaredMethod("run", runConfigClass);
                run.setAccessible(true);
                run.invoke(null, runConfig);
            } catch (NoSuchMethodException e) {
                // RunUtils.run is not available: fall back to the action provider's runGoal
                invokeMethod(provider,"runGoal", new Class<?>[]{runConfigClass, boolean.class}, new Object[]{runConfig, true});
            }

        } catch (Exception e) {
            IdeLogger.logThrowable(e);
            ActionRunner.showMessage("Can't start Maven:\n" + e.getMessage());
        } finally {
            // Runs even when a later step threw, so a failed launch does not leave delegation off.
            // With a null name, the comparison in attachToRunningTask throws and delegation is
            // re-enabled at once.
            if (patched)  attachToRunningTask(name);
        }
    }

    /**
     * Asks each ActionConvertor in the project's lookup to convert run and keeps the first
     * non-null answer, or run itself. It then merges every ReplaceTokenProvider's replacements for
     * that action, and a later provider overwrites an earlier one on a duplicate key. Any
     * throwable is rethrown unchanged without being declared.
     */
    private static Map collectReplacements(ClassLoader loader, Project p, Lookup origLookup) {
        try {
            Class<?> convertorClass = loader.loadClass("org.netbeans.modules.maven.spi.actions.ActionConvertor");

            Collection<?> convertors = p.getLookup().lookupAll(convertorClass);
            String action = null;
            for (Object proc : convertors) {
                String aa = (String) invokeMethod(proc, "convert", new Class<?>[]{String.class, Lookup.class}, new Object[]{RUN_ACTION, origLookup});
                if (aa != null) {
                    action = aa;
                    break;
                }
            }

            if (action == null) action = RUN_ACTION;

            Class<?> rtp = loader.loadClass("org.netbeans.modules.maven.spi.actions.ReplaceTokenProvider");

            Collection<?> tps = p.getLookup().lookupAll(rtp);
            Map<String, Object> replaceTokens = new HashMap<String, Object>();
            for (Object tp : tps) {
                Map m = (Map) invokeMethod(tp, "createReplacements", new Class<?>[]{String.class, Lookup.class}, new Object[]{action, origLookup});
                replaceTokens.putAll(m);
            }
            return replaceTokens;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Attaches to the first DefaultSysProcess task whose name matches. When none matches or
     * anything fails, delegation is enabled again at once.
     */
    private static void attachToRunningTask(String name) {
        try {
            // The engine's running tasks are read through a declared method reached by reflection
            // on its runtime class.
            Method method = ExecutionEngine.getDefault().getClass().getDeclaredMethod("getRunningTasks");
            method.setAccessible(true);
            Collection<ExecutorTask> executorTasks = (Collection<ExecutorTask>) method.invoke(ExecutionEngine.getDefault());
            for (Object et : executorTasks) {
                if ("org.netbeans.core.execution.DefaultSysProcess".equals(et.getClass().getName())) {
                    // Only tasks of the DefaultSysProcess class are checked, and their names must
                    // equal the name taken from the run config.
                    if (name.equals(invokeMethod(et, "getName", new Class<?>[0], new Object[0]))) {
                        ((ExecutorTask) et).addTaskListener(new ProfilingResetListener());
                        // Delegation stays off until the listener sees this task finish.
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            // ignore
        }
        PatchedProfiler.delegationEnabled = true;
    }

    /**
     * Delegation is disabled only when patching succeeds. Any throwable yields false.
     */
    private static boolean patchJeeLookup() {
        try {
            boolean result = PatchedProfiler.patchLookup();
            if (result) PatchedProfiler.delegationEnabled = false;
            return result;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the object's own runtime class, not
     * inherited ones. Reflection exceptions are passed on to the caller.
     */
    private static Object invokeMethod(Object obj, String name, Class[] clss, Object[] params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = obj.getClass().getDeclaredMethod(name, clss);
        method.setAccessible(true);
        return method.invoke(obj, params);
    }

    /**
     * Reads the packaging from the project's NbMavenProject by reflection. Returns null for a
     * project without one and rethrows any failure, such as the class not loading, unchanged.
     */
    private static String getPackagingType(Project p) {
        try {
            Class<?> nbMavenProjectClass = p.getClass().getClassLoader().loadClass("org.netbeans.modules.maven.api.NbMavenProject");
            Object nbMavenProject = p.getLookup().lookup(nbMavenProjectClass);
            if (nbMavenProject == null) return null;
            return (String)invokeMethod(nbMavenProject, "getPackagingType", new Class<?>[0], new Object[0]);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast lets callers rethrow checked exceptions without declaring them. The
     * RuntimeException return type only lets them write throw sneakyThrow(t); nothing is ever
     * returned.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
