/*
 * Starts a supported Maven project with profiler agent options added, making every Maven module
 * call through reflection on classes loaded by the project's class loader. runAsync posts runMaven
 * to the default RequestProcessor, and runMaven posts itself again if it finds itself on the event
 * dispatch thread. The invokeStatic and invokeMethod helpers use getDeclaredMethod, so each named
 * method has to be declared on the exact class searched. For war, ear and ejb packaging,
 * applyJ2eePatch turns the static ProfilerWrapper.enabled flag off and listenForTaskFinish turns
 * it back on.
 */
package com.alvero.plugin.netbeans69.maven;

import com.alvero.plugin.netbeans69.ProfilerWrapper;
import com.alvero.agent.AgentCommandBuilder;
import com.alvero.agent.AgentOptions;
import com.alvero.plugin.netbeans69.project.ProjectRunner;
import com.alvero.plugin.netbeans69.settings.AlveRoProfilerSettings2;
import com.alvero.plugin.netbeans70.source.ProjectHelper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.openide.execution.ExecutionEngine;
import org.openide.execution.ExecutorTask;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Lookup;
import org.openide.util.RequestProcessor;
import org.openide.util.Task;
import org.openide.util.TaskListener;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Runs a Maven project with the profiler agent, using reflection on the internals of the NetBeans Maven module.
 * What it does:
 * 1. the action is converted by the project's ActionConvertors
 * 2. token replacements are collected and a RunConfig is created
 * 3. the pre-execution RunConfig is created and set on the initial one
 * 4. agent options are added to exec.args (jar) or netbeans.run.params (nbm), or profile mode is turned on for J2EE deployment
 * 5. the goal is run through the project's ActionProvider
 * 6. after a J2EE deployment task finishes, ProfilerWrapper is enabled again
 */
public final class MavenLauncher {

    /**
     * Returns at once. file may be null, in which case runMaven uses only the default lookup as
     * the action context.
     */
    public static void runAsync(final Project project, final FileObject file) {
        RequestProcessor.getDefault().post(new Runnable() {
            public void run() {
                runMaven(project, file);
            }
        });
    }
    
    /**
     * Exceptions are printed and reported in an error dialog rather than thrown. An unsupported
     * action provider ends the run silently.
     */
    private static void runMaven(Project project, FileObject file) {
        boolean nbm = false, ear = false, jar = false;
        boolean deploying = false;
        String taskName = null; 
        try {
            // A project without NbMavenProject yields null, which String.valueOf turns into
            // "null", so it falls through to the unsupported-type exception below.
            String packaging = String.valueOf(getPackagingType(project)).toLowerCase();
            // The ear flag also covers war and ejb, and all three take the J2EE deployment branch
            // later.
            ear = "war".equals(packaging) || "ear".equals(packaging) || "ejb".equals(packaging);
            nbm = "nbm".equals(packaging) || "nbm-application".equals(packaging);
            jar = "jar".equals(packaging);

            if (!ear && !nbm && !jar) {
                throw new Exception("Unsupported Maven project type: " + packaging);
            }

            ActionProvider ap = project.getLookup().lookup(ActionProvider.class);
            // Only the Maven module's own ActionProviderImpl is accepted, because setupTaskName is
            // later called on it reflectively. Any other provider ends the run with no dialog.
            if (ap == null || !"org.netbeans.modules.maven.ActionProviderImpl".equals(ap.getClass().getName())) {
                return;
            }

            Lookup context;
            if (file != null) {
                try {
                    // The file's DataObject is added so convertors and token providers can see the
                    // selected file. If none exists, the default lookup alone is used.
                    context = new ProxyLookup(Lookup.getDefault(), Lookups.fixed(new Object[] {DataObject.find(file)}));
                } catch (DataObjectNotFoundException e) {
                    context = Lookup.getDefault();
                }
            } else {
                context = Lookup.getDefault();
            }

            String command = ActionProvider.COMMAND_RUN;
            
            // The packaging and provider checks have already run here. On the event thread the
            // whole method is posted again, so those checks repeat and the reflective work never
            // runs on the event thread.
            if (SwingUtilities.isEventDispatchThread()) {
                RequestProcessor.getDefault().post(new Runnable() {
                    public void run() {
                        try {
                            runMaven(project, file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }
            
            ClassLoader loader = project.getClass().getClassLoader();

            // converts the action name
            Class ActionConvertor = loader.loadClass("org.netbeans.modules.maven.spi.actions.ActionConvertor");
            Collection convertors = project.getLookup().lookupAll(ActionConvertor);
            String newCommand = null;
            // The first convertor that returns a non-null name wins. For example, if the first
            // returns null and the second returns a custom name, that name is used and no later
            // convertor is asked.
            for (Object convertor : convertors) {
                newCommand = (String) invokeMethod(convertor, "convert", new Class[] {String.class, Lookup.class}, new Object[] {command, context});
                if (newCommand != null) {
                    break;
                }
            }

            if (newCommand == null) {
                newCommand = command;
            }

            Class ReplaceTokenProvider = loader.loadClass("org.netbeans.modules.maven.spi.actions.ReplaceTokenProvider");
            Collection replacers = project.getLookup().lookupAll(ReplaceTokenProvider);
            HashMap replacements = new HashMap();
            // Maps from all providers are merged. On a duplicate key, the later provider's value
            // replaces the earlier one.
            for (Object replacer : replacers) {
                replacements.putAll((Map) invokeMethod(replacer, "createReplacements", new Class[] {String.class, Lookup.class}, new Object[] {newCommand, context}));
            }

            // The merged map is added as a lookup item so createRunConfig can find the
            // replacements in the context it receives.
            ProxyLookup tokenContext = new ProxyLookup(context, Lookups.fixed(replacements));

            Class ActionToGoalUtils = loader.loadClass("org.netbeans.modules.maven.execute.ActionToGoalUtils");
            // createRunConfig gets the converted command, as the token providers do.
            Object runConfig = invokeStatic(ActionToGoalUtils, "createRunConfig", new Class[] {String.class, project.getClass(), Lookup.class},
                    new Object[] {newCommand, project, tokenContext});
            // A null config means no goal mapping exists for the action, so an error is shown and
            // nothing runs.
            if (runConfig == null) {
                ProjectRunner.showError("No handling for action: " + command);
                return;
            }

            Class RunConfig = loader.loadClass("org.netbeans.modules.maven.api.execute.RunConfig");

            // second RunConfig to help preserve pre-execution
            if ("org.netbeans.modules.maven.execute.BeanRunConfig".equals(runConfig.getClass().getName())
                    || "org.netbeans.modules.maven.execute.ModelRunConfig".equals(runConfig.getClass().getName())) {
                // When a pre-execution action is named, it gets its own RunConfig built with the
                // same token context, attached to the main one.
                // The served Maven module has no such method: its ModelRunConfig sets its
                // pre-execution itself.
                Object preAction = null;
                // The method is looked up on BeanRunConfig. If it is absent, the exception is
                // ignored, preAction stays null and no pre-execution config is attached.
                try {
                    Method getPreExecutionActionName = loader.loadClass("org.netbeans.modules.maven.execute.BeanRunConfig").getDeclaredMethod("getPreExecutionActionName");
                    getPreExecutionActionName.setAccessible(true);
                    preAction = getPreExecutionActionName.invoke(runConfig);
                } catch (NoSuchMethodException e) {
                }

                if (preAction != null) {
                    Object preRunConfig = invokeStatic(ActionToGoalUtils, "createRunConfig", new Class[] {String.class, project.getClass(), Lookup.class},
                            new Object[] {preAction, project, tokenContext});
                    if (preRunConfig != null) {
                        RunConfig.getMethod("setPreExecution", RunConfig).invoke(runConfig, preRunConfig);
                    }
                }
            }

            Method setProperty = RunConfig.getDeclaredMethod("setProperty", String.class, String.class);
            setProperty.setAccessible(true);
            AgentOptions profilerOptions = new AgentOptions(AlveRoProfilerSettings2.getExternalizedOptions());
            String agentOptions = AgentCommandBuilder.create(profilerOptions, ProjectHelper.getProjectName(project), AgentCommandBuilder.Target.REMOTE);
            
            Method getProperties = RunConfig.getDeclaredMethod("getProperties");
            getProperties.setAccessible(true);
            Map properties = (Map) getProperties.invoke(runConfig);
            
            if (jar) {
                String args = (String) properties.get("exec.args");
                // Example: with exec.args set to "-classpath %classpath Main", the result is the
                // quoted agent string, a space, then those arguments. With none set, it is the
                // quoted string followed by a trailing space.
                setProperty.invoke(runConfig, "exec.args", "\"" + agentOptions + "\" " + (args != null ? args : ""));
            } else if (nbm) {
                String args = (String) properties.get("netbeans.run.params");
                // Same prepending as for jar, but the quoted value starts with -J so the NetBeans
                // launcher hands the agent string to the JVM.
                setProperty.invoke(runConfig, "netbeans.run.params", "\"-J" + agentOptions + "\" " + (args != null ? args : ""));
            } else if (ear) {
                // A failed patch aborts before deploying is set, so the finally block does not
                // wait for a task in that case.
                if (!applyJ2eePatch()) {
                    throw new Exception("Patching Lookup for J2EE failed");
                }
                setProperty.invoke(runConfig, "netbeans.deploy.profilemode", "true");
                deploying = true;
            }
            // Called with the unconverted command, before the task display name is read below.
            invokeMethod(ap, "setupTaskName", new Class[] {String.class, RunConfig, Lookup.class}, new Object[] {command, runConfig, context});

            // task name is used to find the running task later
            if (deploying) {
                Method getTaskDisplayName = RunConfig.getDeclaredMethod("getTaskDisplayName");
                getTaskDisplayName.setAccessible(true);

                taskName = (String) getTaskDisplayName.invoke(runConfig);
            }

            // The return value of RunUtils.run is ignored. Completion is tracked only for J2EE
            // deployments, through listenForTaskFinish.
            invokeStatic(loader.loadClass("org.netbeans.modules.maven.api.execute.RunUtils"), "run", new Class[] {RunConfig}, new Object[] {runConfig}); // the served module's ActionProviderImpl has no runGoal
        } catch (Exception e) {
            e.printStackTrace();
            ProjectRunner.showError("Can't start Maven:\n" + e.getMessage());
            return;
        } finally {
            // after a J2EE deployment, enable the profiler wrapper again when the task finishes
            if (deploying) {
                // If an exception occurs after deploying is set, taskName may still be null.
                // listenForTaskFinish then either finds no match or throws inside its own catch,
                // and in both cases re-enables the wrapper at once.
                listenForTaskFinish(taskName);
            }
        }
    }

    /**
     * Re-enables ProfilerWrapper when the running DefaultSysProcess named taskName finishes; only
     * the first match is used, and if none matches or anything throws, it is re-enabled at once.
     */
    private static void listenForTaskFinish(String taskName) {
        try {
            // Any failure here, such as the method not being declared on the engine's runtime
            // class, falls to the catch and re-enables the wrapper immediately.
            Method getRunningTasks = ExecutionEngine.getDefault().getClass().getDeclaredMethod("getRunningTasks");
            getRunningTasks.setAccessible(true);

            Collection<ExecutorTask> tasks = (Collection<ExecutorTask>) getRunningTasks.invoke(ExecutionEngine.getDefault());

            for (ExecutorTask task : tasks) {
                // The class name is checked first so that getName is only invoked on
                // DefaultSysProcess tasks, where invokeMethod looks it up as a declared method.
                if ("org.netbeans.core.execution.DefaultSysProcess".equals(task.getClass().getName())
                        && taskName.equals(invokeMethod(task, "getName", new Class[0], new Object[0]))) {
                    task.addTaskListener(new TaskListener() {
                        public void taskFinished(Task tsk) {
                            ProfilerWrapper.enabled = true;
                        }
                    });
                    return;
                }
            }
        } catch (Throwable t) {}
        ProfilerWrapper.enabled = true;
    }
    
    /**
     * Any throwable counts as failure; the wrapper is disabled only when the patch is applied.
     */
    private static boolean applyJ2eePatch() {
        try {
            // When the patch reports false, the flag is left unchanged.
            boolean result = ProfilerWrapper.patchLookup();
            if (result) ProfilerWrapper.enabled = false;
            return result;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Finds only methods declared on clazz itself, of any visibility. The null receiver means the
     * target must be static, and exceptions it throws reach the caller wrapped in
     * InvocationTargetException.
     */
    private static Object invokeStatic(Class clazz, String method, Class[] params, Object[] args) throws Exception {
        Method m = clazz.getDeclaredMethod(method, params);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Same as invokeStatic, but searches the runtime class of object, so a method declared only on
     * a superclass is not found.
     */
    private static Object invokeMethod(Object object, String method, Class[] params, Object[] args) throws Exception {
        Method m = object.getClass().getDeclaredMethod(method, params);
        m.setAccessible(true);
        return m.invoke(object, args);
    }

    private static String getPackagingType(Project project) throws Exception {
        ClassLoader loader = project.getClass().getClassLoader();
        Class clazz = loader.loadClass("org.netbeans.modules.maven.api.NbMavenProject");
        Object mavenProject = project.getLookup().lookup(clazz);
        if (mavenProject == null) {
            return null;
        }
        return (String) invokeMethod(mavenProject, "getPackagingType", new Class[0], new Object[0]);
    }
}
