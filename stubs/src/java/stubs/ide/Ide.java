/*
 * Stand-in for the NetBeans IDE itself (its module system, startup and user): in a plain JVM on
 * the NetBeans API jars it loads ONE plug-in generation from its module manifest (the layer and
 * the install class), runs the IDE's startup tasks and then takes typed commands on stdin, one
 * per line, as a user would click them:
 *   open <dir>                 open the project in <dir>
 *   main [<dir>]               set it as the main project (none without a folder)
 *   actions                    list the Actions/, Menu/ and Toolbars/ entries of the generation's layer
 *   invoke <name-or-path>      actionPerformed on the EDT
 *   context <file> <name>      a context-aware action (its name in the file's popup menu, or in the
 *                              layer) on the file's node; "disabled" if not enabled
 *   popup <file>               the actions of the file's popup menu
 *   options <categoryId>       OptionsDisplayer.open (needs a display: Xvfb)
 *   dropdown <name> <item>     click an item of a toolbar action's drop-down menu
 *   press <button text>        click that button in a showing dialog (e.g. OK of the options)
 *   server <dir> <instance>    choose the web project's server (Project Properties > Run > Server)
 *   ant <dir> <target...>      run targets of the project's build.xml (Run Target on the script);
 *                              its output follows, prefixed "[<project> (<targets>)]"
 *   editor                     the editor the last navigation opened: its file and caret line
 *   screenshot <file.png>      capture the screen (needs a display: Xvfb)
 *   wait <seconds>
 *   problems <dir> [resolve <problem>]  the project's problems (Resolve Project Problems); resolve the
 *                              one of that name (a Maven priming build downloads missing plugins)
 *   quit
 * Maven projects are built by the machine's Maven (mvn on the PATH), set as the IDE's Maven Home.
 * Start: stubs/ide.sh <manifest resource>, e.g. com/alvero/plugin/netbeans70/manifest.mf
 * (or -Dide.module=<manifest resource>).
 */
package stubs.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.StyledDocument;
import org.netbeans.modules.editor.NbEditorUtilities;
import javax.swing.SwingUtilities;
import org.netbeans.api.options.OptionsDisplayer;
import org.netbeans.modules.maven.embedder.EmbedderFactory;
import org.netbeans.modules.maven.indexer.api.RepositoryPreferences;
import org.netbeans.spi.project.ui.ProjectProblemsProvider;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.modules.j2ee.deployment.devmodules.spi.J2eeModuleProvider;
import org.apache.tools.ant.module.api.support.ActionUtils;
import org.openide.awt.Actions;
import org.openide.awt.DropDownButtonFactory;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.XMLFileSystem;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataShadow;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.text.NbDocument;
import org.openide.windows.TopComponent;
import org.openide.util.ContextAwareAction;
import org.openide.util.Lookup;
import org.openide.util.NbPreferences;
import org.openide.util.SharedClassObject;
import org.openide.util.actions.Presenter;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public final class Ide {
    private static final String[] ACTION_FOLDERS = {"Actions", "Menu", "Toolbars"};

    /** Layer path -> instance, for the entries the generation's layer registers. */
    private final Map<String, Object> actions = new LinkedHashMap<>();
    private URL layer;

    public static void main(String[] args) throws Exception {
        String module = args.length > 0 ? args[0] : System.getProperty("ide.module");
        if (module == null) {
            System.err.println("usage: Ide <module manifest resource>   (or -Dide.module=...)");
            System.exit(2);
        }
        Ide ide = new Ide();
        ide.load(module);
        ide.commands();
    }

    /** What the module system does when the IDE starts with this module enabled. */
    public void load(String manifestPath) throws Exception {
        ClassLoader loader = Ide.class.getClassLoader();
        URL manifestUrl = loader.getResource(manifestPath);
        if (manifestUrl == null) {
            throw new IllegalArgumentException("no module manifest on the classpath: " + manifestPath);
        }
        Manifest manifest;
        try (InputStream in = manifestUrl.openStream()) {
            manifest = new Manifest(in);
        }
        // Only the layer and install class are read; dependencies and other module attributes are
        // not checked, unlike the module system.
        String layerPath = manifest.getMainAttributes().getValue("OpenIDE-Module-Layer");
        String install = manifest.getMainAttributes().getValue("OpenIDE-Module-Install");
        System.out.println("module: " + manifestPath + " (" + manifest.getMainAttributes().getValue("OpenIDE-Module") + ")");
        IdeServices.Module.manifest = manifest.getMainAttributes();

        // The layer joins the config filesystem through Repository.LayerProvider; this must happen
        // before anything touches the config filesystem.
        if (layerPath != null) {
            layer = loader.getResource(layerPath);
            if (layer == null) {
                throw new IllegalArgumentException("no layer on the classpath: " + layerPath);
            }
            IdeServices.Layer.layer = layer;
            System.out.println("layer: " + layerPath);
        }

        installUrlHandlers();
        IdeServices.Output.console = System.out;
        mavenOptions();

        if (install != null) {
            String className = install.replaceAll("\\.class$", "").replace('/', '.');
            Class<? extends ModuleInstall> c = Class.forName(className, true, loader).asSubclass(ModuleInstall.class);
            ModuleInstall moduleInstall = SharedClassObject.findObject(c, true);
            // validate() is not called first, as the module system does before restored(), so a
            // refusal there has no effect.
            moduleInstall.restored();
            System.out.println("restored: " + className);
        }

        for (Runnable task : Lookups.forPath("Modules/Start").lookupAll(Runnable.class)) {
            // needs the launcher's security manager (org.netbeans.TopSecurityManager)
            if (task.getClass().getName().startsWith("org.netbeans.core.execution.Install")) {
                continue;
            }
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("startup task " + task.getClass().getName() + " failed: " + t);
            }
        }
        System.out.println("ready");
    }

    /** What the launcher does: URL handlers of the modules (nbjrt: of the JDK platform, ...) for java.net.URL. */
    private static void installUrlHandlers() {
        final Collection<? extends URLStreamHandlerFactory> factories =
                Lookup.getDefault().lookupAll(URLStreamHandlerFactory.class);
        URL.setURLStreamHandlerFactory(protocol -> {
            for (URLStreamHandlerFactory f : factories) {
                URLStreamHandler h = f.createURLStreamHandler(protocol);
                if (h != null) {
                    return h;
                }
            }
            return null;
        });
    }

    /** The IDE's Maven options as a user of this machine has them. */
    private static void mavenOptions() throws IOException {
        File maven = mavenOnPath();
        if (maven != null) {
            // what the IDE's options (Java > Maven > Maven Home) store: the machine's Maven runs the
            // builds (EmbedderFactory.setMavenHome itself needs the IDE's bundled Maven as the old value)
            NbPreferences.root().node("org/netbeans/modules/maven").put(EmbedderFactory.PROP_COMMANDLINE_PATH, maven.getPath());
            System.out.println("maven home: " + maven);
        }
        // With another user home (IDE_HOME, the tests) the IDE's Maven support reads the same local
        // repository and settings as the command-line Maven, as under one user home.
        File m2 = new File(System.getProperty("user.home"), ".m2");
        File userM2 = new File(System.getenv().getOrDefault("HOME", ""), ".m2");
        if (!m2.exists() && userM2.isDirectory() && !m2.getCanonicalFile().equals(userM2.getCanonicalFile())) {
            m2.getParentFile().mkdirs();
            Files.createSymbolicLink(m2.toPath(), userM2.toPath().toAbsolutePath());
        }
        // Options > Java > Maven > Index, indexing off: the index's Lucene 5 cannot share this one
        // class path with the IDE's own Lucene 3 (in the IDE each module has its own class loader)
        RepositoryPreferences.setIndexRepositories(false);
    }

    /** The installation folder of the mvn found on the PATH (bin/mvn resolved through links), or null. */
    private static File mavenOnPath() throws IOException {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File mvn = new File(dir, "mvn");
            if (mvn.canExecute()) {
                return mvn.toPath().toRealPath().getParent().getParent().toFile();
            }
        }
        return null;
    }

    private void commands() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            run(line);
        }
        // As with quit, the module install gets no closing() or close().
        System.exit(0);
    }

    /** One typed command (tests type theirs here). */
    public void run(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        // what the IDE does when its window gets the focus back: files changed outside are seen
        FileUtil.refreshAll();
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            switch (w[0]) {
                case "open": open(arg); break;
                case "main": setMain(arg); break;
                case "actions": listActions(); break;
                case "invoke": invoke(arg); break;
                case "context": context(arg); break;
                case "popup": popup(arg); break;
                case "options": options(arg); break;
                case "dropdown": dropdown(arg); break;
                case "press": press(arg); break;
                case "server": server(arg); break;
                case "ant": ant(arg); break;
                case "editor": editor(); break;
                case "screenshot": screenshot(arg); break;
                case "wait": Thread.sleep((long) (Double.parseDouble(arg) * 1000)); break;
                case "problems": problems(arg); break;
                // Exits without closing() or close() on the module install, which the IDE calls on
                // shutdown.
                case "quit": System.exit(0); break;
                default: System.out.println("unknown command: " + w[0]);
            }
        } catch (Throwable t) {
            System.out.println("error: " + t);
            t.printStackTrace();
        }
    }

    private static Project project(String dir) throws Exception {
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(new File(dir)));
        if (fo == null) {
            throw new IllegalArgumentException("no such folder: " + dir);
        }
        Project p = ProjectManager.getDefault().findProject(fo);
        if (p == null) {
            throw new IllegalArgumentException("not a project folder: " + dir);
        }
        return p;
    }

    private static void open(String dir) throws Exception {
        Project p = project(dir);
        OpenProjects.getDefault().open(new Project[] {p}, false);
        OpenProjects.getDefault().openProjects().get(60, TimeUnit.SECONDS);
        // a Maven project shows its folder until its model is loaded, then its own name
        String folder = FileUtil.getFileDisplayName(p.getProjectDirectory());
        for (int i = 0; i < 100 && folder.equals(ProjectUtils.getInformation(p).getDisplayName()); i++) {
            Thread.sleep(100);
        }
        System.out.println("opened: " + ProjectUtils.getInformation(p).getDisplayName());
    }

    private static void setMain(String dir) throws Exception {
        Project p = dir.isEmpty() ? null : project(dir);
        OpenProjects.getDefault().setMainProject(p);
        Project main = OpenProjects.getDefault().getMainProject();
        System.out.println("main project: " + (main == null ? "none" : ProjectUtils.getInformation(main).getDisplayName()));
    }

    private static void server(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        project(w[0]).getLookup().lookup(J2eeModuleProvider.class).setServerInstanceID(w[1]);
        System.out.println("server: " + w[1]);
    }

    private static void ant(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        FileObject script = project(w[0]).getProjectDirectory().getFileObject("build.xml");
        ActionUtils.runTarget(script, w[1].split("\\s+"), null);
        System.out.println("ant: running " + w[1]);
    }

    /** The generation's own entries (read from its layer alone), as instances from the config filesystem. */
    private void findActions() throws Exception {
        if (layer == null || !actions.isEmpty()) {
            return;
        }
        // Other modules' registrations in the same folders are not listed, unlike the IDE's menus.
        XMLFileSystem own = new XMLFileSystem(layer);
        for (String folder : ACTION_FOLDERS) {
            FileObject root = own.findResource(folder);
            if (root == null) {
                continue;
            }
            Enumeration<? extends FileObject> e = root.getData(true);
            while (e.hasMoreElements()) {
                String path = e.nextElement().getPath();
                Object instance;
                try {
                    instance = instance(FileUtil.getConfigFile(path));
                } catch (Exception ex) {
                    instance = ex;
                }
                actions.put(path, instance);
            }
        }
    }

    private static Object instance(FileObject file) throws Exception {
        DataObject d = DataObject.find(file);
        if (d instanceof DataShadow) {
            d = ((DataShadow) d).getOriginal();
        }
        InstanceCookie cookie = d.getLookup().lookup(InstanceCookie.class);
        return cookie == null ? null : cookie.instanceCreate();
    }

    private void listActions() throws Exception {
        findActions();
        for (Map.Entry<String, Object> e : actions.entrySet()) {
            Object o = e.getValue();
            String desc;
            if (o instanceof Action) {
                Action a = (Action) o;
                desc = "\"" + name(a) + "\" enabled=" + onEdt(a::isEnabled);
            } else {
                desc = o == null ? "(no instance)" : o.getClass().getName();
            }
            System.out.println(e.getKey() + "  " + desc);
        }
        System.out.println(actions.size() + " entries");
    }

    private static String name(Action a) {
        Object n = a.getValue(Action.NAME);
        if (n == null) {
            n = a.getValue("menuText");
        }
        return n == null ? a.getClass().getName() : Actions.cutAmpersand(n.toString());
    }

    /** By layer path (full, or its end such as the file name) or by display name. */
    private Action action(String key) throws Exception {
        findActions();
        List<String> matches = new ArrayList<>();
        for (Map.Entry<String, Object> e : actions.entrySet()) {
            if (e.getValue() instanceof Action
                    && (e.getKey().endsWith(key) || name((Action) e.getValue()).equalsIgnoreCase(key))) {
                matches.add(e.getKey());
            }
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("no such action in the layer: " + key);
        }
        // prefer the registration under Actions/ over its menu or toolbar shadows
        for (String m : matches) {
            if (m.startsWith("Actions/")) {
                return (Action) actions.get(m);
            }
        }
        return (Action) actions.get(matches.get(0));
    }

    private void invoke(String key) throws Exception {
        perform(action(key), key);
    }

    private void context(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(new File(w[0])));
        if (fo == null) {
            throw new IllegalArgumentException("no such file: " + w[0]);
        }
        Node node = DataObject.find(fo).getNodeDelegate();
        Action action = popupAction(node, w[1]);
        if (action == null) {
            action = action(w[1]);
        }
        // the context of a node selected in the explorer: the node once, and its lookup without nodes
        Lookup context = new ProxyLookup(Lookups.singleton(node), Lookups.exclude(node.getLookup(), Node.class));
        if (!(action instanceof ContextAwareAction)) {
            throw new IllegalArgumentException("not a context-aware action: " + w[1]);
        }
        ContextAwareAction contextAware = (ContextAwareAction) action;
        Action contextAction = onEdt(() -> contextAware.createContextAwareInstance(context));
        if (!onEdt(contextAction::isEnabled)) {
            System.out.println("disabled");
            return;
        }
        perform(contextAction, w[1]);
    }

    private static void popup(String file) throws Exception {
        Node node = DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(new File(file)))).getNodeDelegate();
        List<String> names = new ArrayList<>();
        for (Action a : node.getActions(false)) {
            if (a != null) {
                names.add(name(a));
            }
        }
        System.out.println("popup: " + String.join(", ", names));
    }

    /** An action of the file's popup menu (its loader's actions), by display name. */
    private static Action popupAction(Node node, String name) {
        for (Action a : node.getActions(false)) {
            if (a != null && name(a).equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** actionPerformed on the EDT; the command loop goes on after 30 s even if it has not returned. */
    private static void perform(Action action, String command) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, command));
            } catch (Throwable t) {
                System.out.println("error: " + t);
                t.printStackTrace();
            } finally {
                done.countDown();
            }
        });
        System.out.println(done.await(30, TimeUnit.SECONDS) ? "invoked: " + name(action) : "invoked, still running: " + name(action));
    }

    private static void options(String categoryId) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(() -> OptionsDisplayer.getDefault().open(categoryId));
        Thread t = new Thread(task, "options");
        t.setDaemon(true);
        t.start();
        System.out.println("options " + categoryId + ": " + task.get(60, TimeUnit.SECONDS));
    }

    private void dropdown(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        Action action = action(w[0]);
        System.out.println(onEdt(() -> {
            JComponent button = (JComponent) ((Presenter.Toolbar) action).getToolbarPresenter();
            JPopupMenu menu = (JPopupMenu) button.getClientProperty(DropDownButtonFactory.PROP_DROP_DOWN_MENU);
            for (Component item : menu.getComponents()) {
                if (item instanceof JMenuItem && w[1].equals(((JMenuItem) item).getText())) {
                    ((JMenuItem) item).doClick();
                    return "clicked: " + w[1];
                }
            }
            return "no item: " + w[1];
        }));
    }

    private static void press(String text) throws Exception {
        System.out.println(onEdt(() -> {
            for (Window w : Window.getWindows()) {
                AbstractButton b = w.isShowing() ? button(w, text) : null;
                if (b != null) {
                    b.doClick();
                    return "pressed: " + text;
                }
            }
            return "no button: " + text;
        }));
    }

    public static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && child.isShowing()) {
                return (AbstractButton) child;
            }
            AbstractButton b = child instanceof Container ? button((Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private static void problems(String arg) throws Exception {
        String[] w = arg.split("\\s+", 3);
        Project p = project(w[0]);
        ProjectProblemsProvider provider = p.getLookup().lookup(ProjectProblemsProvider.class);
        Collection<? extends ProjectProblemsProvider.ProjectProblem> problems =
                provider == null ? List.of() : provider.getProblems();
        for (ProjectProblemsProvider.ProjectProblem problem : problems) {
            System.out.println("problem: " + problem.getDisplayName());
            if (w.length > 2 && w[1].equals("resolve") && w[2].equals(problem.getDisplayName())) {
                ProjectProblemsProvider.Result result = problem.resolve().get(10, TimeUnit.MINUTES);
                System.out.println("resolved: " + result.getStatus() + (result.getMessage() != null ? " " + result.getMessage() : ""));
                // as the Projects window shows it then: reloaded without the problem, under its new name
                for (int i = 0; i < 600 && provider.getProblems().contains(problem); i++) {
                    Thread.sleep(100);
                }
                String name = ProjectUtils.getInformation(p).getDisplayName();
                for (String last = null; !name.equals(last); name = ProjectUtils.getInformation(p).getDisplayName()) {
                    last = name;
                    Thread.sleep(300);
                }
                System.out.println("project: " + name);
            }
        }
        System.out.println(problems.size() + " problems");
    }

    /** The editor opened last: its file and caret line; its window is made large enough to read. */
    private static void editor() throws Exception {
        System.out.println(onEdt(() -> {
            TopComponent active = TopComponent.getRegistry().getActivated();
            JEditorPane pane = active != null ? editorPane(active) : null;
            if (pane == null) {
                return "no editor";
            }
            Window window = SwingUtilities.getWindowAncestor(pane);
            window.setBounds(0, 0, 1000, 700);
            window.toFront();
            DataObject d = NbEditorUtilities.getDataObject(pane.getDocument());
            int line = NbDocument.findLineNumber((StyledDocument) pane.getDocument(), pane.getCaretPosition()) + 1;
            return "editor: " + (d != null ? FileUtil.getFileDisplayName(d.getPrimaryFile()) : "?") + " line " + line;
        }));
    }

    private static JEditorPane editorPane(Container c) {
        for (Component child : c.getComponents()) {
            JEditorPane pane = child instanceof JEditorPane ? (JEditorPane) child
                    : child instanceof Container ? editorPane((Container) child) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }

    private static void screenshot(String file) throws Exception {
        BufferedImage image = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        ImageIO.write(image, "png", new File(file));
        System.out.println("screenshot: " + file + " " + image.getWidth() + "x" + image.getHeight());
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
