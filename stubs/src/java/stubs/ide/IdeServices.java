/*
 * Stand-ins for the services only the running NetBeans IDE provides (its window system, its
 * module system and its installation). Each nested class is registered in
 * stubs/src/resources/META-INF/services:
 *   Dialogs      - DialogDisplayer: prints the message text to stdout and answers OK
 *   Status       - StatusDisplayer: prints the status text to stdout
 *   Layer        - the module system's layer loading: serves the one loaded generation's layer,
 *                  the layer of the installed stand-in server plug-in (stubs/server) and the
 *                  stand-ins' own (stubs/ide/layer.xml: the Debug File action of Java files)
 *   LoaderPool   - the IDE's loader pool: the loaders the modules register (META-INF/services)
 *   FileLocator  - the installation's InstalledFileLocator: resolves paths under the clusters of
 *                  -Dide.cluster, the IDE's (ant/nblib/bridge.jar) and the module's (its ant/nblib jar)
 *   Module       - the module system's ModuleInfo of the loaded generation, enabled once Ide has
 *                  read its manifest (the Ant support defines the tasks of its ant/nblib jar)
 *   ClassPaths   - the Java project support's ClassPathProvider: a stand-in project's src folder
 *                  as SOURCE, the JDK as BOOT
 *   Output       - the Output window (IOProvider): each tab's lines printed to the console as
 *                  "[tab] line" ("[tab]* line" for errors)
 */
package stubs.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.spi.java.classpath.ClassPathProvider;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataLoaderPool;
import org.openide.modules.Dependency;
import org.openide.modules.InstalledFileLocator;
import org.openide.modules.ModuleInfo;
import org.openide.modules.SpecificationVersion;
import org.openide.util.Lookup;
import org.openide.util.ChangeSupport;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;

public final class IdeServices {
    private IdeServices() {
    }

    public static final class Dialogs extends DialogDisplayer {
        /**
         * Nothing is shown and the answer is always OK, where the IDE's displayer waits for the
         * user's choice.
         */
        @Override
        public Object notify(NotifyDescriptor descriptor) {
            System.out.println("dialog: " + text(descriptor.getMessage()));
            descriptor.setValue(NotifyDescriptor.OK_OPTION);
            return NotifyDescriptor.OK_OPTION;
        }

        /**
         * Prints the dialog and answers OK (the value is OK before it is shown). Under a display it
         * is also shown, never modal, with the descriptor's options as buttons wired to its button
         * listener as the IDE's dialogs are (the options dialog applies changes on its OK button).
         */
        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            System.out.println("dialog: " + descriptor.getTitle() + ": " + text(descriptor.getMessage()));
            descriptor.setValue(NotifyDescriptor.OK_OPTION);
            if (GraphicsEnvironment.isHeadless()) {
                throw new HeadlessException("IDE stand-in: no display for dialog " + descriptor.getTitle());
            }
            // Always modeless, whatever the descriptor's modal flag asks for; the IDE's displayer
            // honours that flag.
            JDialog dialog = new JDialog((Frame) null, descriptor.getTitle(), false);
            Object message = descriptor.getMessage();
            dialog.add(message instanceof Component ? (Component) message : new JLabel(String.valueOf(message)));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            List<Object> options = new ArrayList<>(Arrays.asList(descriptor.getOptions() != null
                    ? descriptor.getOptions() : standardOptions(descriptor.getOptionType())));
            if (descriptor.getAdditionalOptions() != null) {
                options.addAll(Arrays.asList(descriptor.getAdditionalOptions()));
            }
            for (Object option : options) {
                if (option instanceof Component && !(option instanceof JButton)) {
                    buttons.add((Component) option);
                    continue;
                }
                JButton button = option instanceof JButton ? (JButton) option : new JButton(label(option));
                button.addActionListener(e -> {
                    descriptor.setValue(option);
                    ActionListener listener = descriptor.getButtonListener();
                    if (listener != null) {
                        listener.actionPerformed(new ActionEvent(option, ActionEvent.ACTION_PERFORMED, button.getText()));
                    }
                    Object[] closing = descriptor.getClosingOptions();
                    if (closing == null || Arrays.asList(closing).contains(option)) {
                        dialog.dispose();
                    }
                });
                buttons.add(button);
            }
            dialog.add(buttons, BorderLayout.SOUTH);
            dialog.pack();
            return dialog;
        }

        private static Object[] standardOptions(int type) {
            switch (type) {
                case NotifyDescriptor.YES_NO_OPTION:
                    return new Object[] {NotifyDescriptor.YES_OPTION, NotifyDescriptor.NO_OPTION};
                case NotifyDescriptor.YES_NO_CANCEL_OPTION:
                    return new Object[] {NotifyDescriptor.YES_OPTION, NotifyDescriptor.NO_OPTION, NotifyDescriptor.CANCEL_OPTION};
                case NotifyDescriptor.OK_CANCEL_OPTION:
                    return new Object[] {NotifyDescriptor.OK_OPTION, NotifyDescriptor.CANCEL_OPTION};
                default:
                    return new Object[] {NotifyDescriptor.OK_OPTION};
            }
        }

        private static String label(Object option) {
            if (option == NotifyDescriptor.OK_OPTION) {
                return "OK";   // the same object as YES_OPTION
            }
            if (option == NotifyDescriptor.NO_OPTION) {
                return "No";
            }
            if (option == NotifyDescriptor.CANCEL_OPTION) {
                return "Cancel";
            }
            return String.valueOf(option);
        }

        /** The text of a message: the string itself, or the texts of the labels and fields of a panel. */
        static String text(Object message) {
            if (message instanceof Component) {
                StringBuilder sb = new StringBuilder();
                collect((Component) message, sb);
                return sb.toString().trim();
            }
            return String.valueOf(message);
        }

        private static void collect(Component c, StringBuilder sb) {
            String s = null;
            if (c instanceof JLabel) {
                s = ((JLabel) c).getText();
            } else if (c instanceof AbstractButton) {
                s = ((AbstractButton) c).getText();
            } else if (c instanceof JTextComponent) {
                s = ((JTextComponent) c).getText();
            }
            if (s != null && !s.isEmpty()) {
                sb.append(s).append(' ');
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    collect(child, sb);
                }
            }
        }
    }

    public static final class Status extends StatusDisplayer {
        private final ChangeSupport changes = new ChangeSupport(this);
        private String text = "";

        @Override
        public String getStatusText() {
            return text;
        }

        @Override
        public void setStatusText(String text) {
            this.text = text;
            System.out.println("status: " + text);
            changes.fireChange();
        }

        @Override
        public void addChangeListener(ChangeListener l) {
            changes.addChangeListener(l);
        }

        @Override
        public void removeChangeListener(ChangeListener l) {
            changes.removeChangeListener(l);
        }
    }

    /** The loaded generation's layer; Ide sets it before the config filesystem is first used. */
    public static final class Layer extends Repository.LayerProvider {
        static volatile URL layer;

        @Override
        protected void registerLayers(Collection<? super URL> context) {
            if (layer != null) {
                context.add(layer);
            }
            context.add(Layer.class.getResource("/stubs/server/layer.xml"));
            context.add(Layer.class.getResource("layer.xml"));
        }
    }

    public static final class LoaderPool extends DataLoaderPool {
        @Override
        protected Enumeration<? extends DataLoader> loaders() {
            return Collections.enumeration(Lookup.getDefault().lookupAll(DataLoader.class));
        }
    }

    public static final class FileLocator extends InstalledFileLocator {
        /**
         * codeNameBase and localized are ignored: only the clusters listed in ide.cluster are
         * searched, and no localized variants of the path are tried.
         */
        @Override
        public File locate(String relativePath, String codeNameBase, boolean localized) {
            for (String cluster : System.getProperty("ide.cluster", "").split(File.pathSeparator)) {
                File f = new File(cluster, relativePath).getAbsoluteFile();
                if (!cluster.isEmpty() && f.exists()) {
                    return f;
                }
            }
            return null;
        }
    }

    /** The loaded generation as an enabled module: the code name base of its manifest, its class loader. */
    public static final class Module extends ModuleInfo {
        static volatile Attributes manifest;

        @Override
        public String getCodeNameBase() {
            return String.valueOf(getCodeName()).replaceFirst("/.*", "");
        }

        @Override
        public int getCodeNameRelease() {
            return -1;
        }

        @Override
        public String getCodeName() {
            return (String) getAttribute("OpenIDE-Module");
        }

        /**
         * Null, where an IDE module gives the specification version from its manifest.
         */
        @Override
        public SpecificationVersion getSpecificationVersion() {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return manifest != null;
        }

        @Override
        public Object getAttribute(String name) {
            return manifest == null ? null : manifest.getValue(name);
        }

        @Override
        public Object getLocalizedAttribute(String name) {
            return getAttribute(name);
        }

        @Override
        public Set<Dependency> getDependencies() {
            return Collections.emptySet();
        }

        /** Class ownership is not asked of the stand-in (the IDE's services find no owner, as before). */
        @Override
        public boolean owns(Class<?> c) {
            return false;
        }

        @Override
        public ClassLoader getClassLoader() {
            return Module.class.getClassLoader();
        }
    }

    public static final class ClassPaths implements ClassPathProvider {
        @Override
        public ClassPath findClassPath(FileObject file, String type) {
            Project owner = FileOwnerQuery.getOwner(file);
            if (!(owner instanceof AntProjectFactory.AntProject)) {
                return null;
            }
            AntProjectFactory.AntProject project = (AntProjectFactory.AntProject) owner;
            FileObject src = project.getProjectDirectory().getFileObject("src");
            if (src == null || !(file.equals(src) || FileUtil.isParentOf(src, file))) {
                return null;
            }
            switch (type) {
                case ClassPath.SOURCE:
                    return project.sourcePath();
                case ClassPath.BOOT:
                    return project.bootPath();
                case ClassPath.COMPILE:
                    return ClassPath.EMPTY;
                default:
                    return null;
            }
        }
    }

    public static final class Output extends IOProvider {
        /** The console the IDE started with (the execution engine later takes System.out over). */
        static volatile PrintStream console = System.out;

        /**
         * newIO is ignored and every call gives a fresh tab; the IDE reuses an open tab of that
         * name when newIO is false.
         */
        @Override
        public InputOutput getIO(String name, boolean newIO) {
            return new Tab(name);
        }

        @Override
        public OutputWriter getStdOut() {
            return new Lines("[stdout] ");
        }

        private static final class Lines extends OutputWriter {
            Lines(String prefix) {
                super(new Writer() {
                    private final StringBuilder line = new StringBuilder();

                    @Override
                    public synchronized void write(char[] chars, int off, int len) {
                        for (int i = off; i < off + len; i++) {
                            if (chars[i] == '\n') {
                                console.println(prefix + line);
                                line.setLength(0);
                            } else if (chars[i] != '\r') {
                                line.append(chars[i]);
                            }
                        }
                    }

                    @Override
                    public void flush() {
                    }

                    @Override
                    public void close() {
                    }
                });
            }

            /**
             * The listener is dropped, so the line is printed with no hyperlink.
             */
            @Override
            public void println(String s, OutputListener l) {
                println(s);
            }

            /**
             * No-op: earlier lines stay on the console, where the IDE clears the tab.
             */
            @Override
            public void reset() {
            }
        }

        private static final class Tab implements InputOutput {
            private final String name;
            private boolean closed;

            Tab(String name) {
                this.name = name;
            }

            @Override
            public OutputWriter getOut() {
                return new Lines("[" + name + "]  ");
            }

            @Override
            public OutputWriter getErr() {
                return new Lines("[" + name + "]* ");
            }

            /**
             * Always empty, so a reader sees end of stream at once.
             */
            @Override
            public Reader getIn() {
                return new StringReader("");
            }

            @Override
            @Deprecated
            public Reader flushReader() {
                return getIn();
            }

            @Override
            public void closeInputOutput() {
                closed = true;
            }

            @Override
            public boolean isClosed() {
                return closed;
            }

            @Override
            public void setOutputVisible(boolean value) {
            }

            @Override
            public void setErrVisible(boolean value) {
            }

            @Override
            public void setInputVisible(boolean value) {
            }

            @Override
            public void select() {
            }

            @Override
            public boolean isErrSeparated() {
                return false;
            }

            @Override
            public void setErrSeparated(boolean value) {
            }

            @Override
            public boolean isFocusTaken() {
                return false;
            }

            @Override
            public void setFocusTaken(boolean value) {
            }
        }
    }
}
