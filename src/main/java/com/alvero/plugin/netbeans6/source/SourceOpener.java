/*
 * Navigates the IDE editor to profiled code given a class name, either to a line of the class's
 * source file or to a field, method, constructor or the class itself. openLine maps the outer
 * class name to a .java file through the global source path and shows the line through that file's
 * editor line set. openMember builds a JavaSource over the Java source roots of the main project
 * and its subprojects, or over every registered source root when no main project is set. It
 * resolves the element inside a user action task and hands the actual opening to the Swing event
 * thread. ValueHolder carries results out of the anonymous tasks, which cannot assign the
 * enclosing method's local variables.
 */
package com.alvero.plugin.netbeans6.source;

import com.alvero.ideplugin.ClassNameUtils;
import com.sun.source.tree.ClassTree;
import com.sun.source.util.TreePathScanner;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.swing.SwingUtilities;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.ClasspathInfo;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.ElementUtilities;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.api.java.source.UiUtils;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.netbeans.spi.project.SubprojectProvider;
import org.openide.awt.StatusDisplayer;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.Line;

import com.alvero.util.Assertions;

public final class SourceOpener {
    /**
     * Used for the boot and compile paths in createSource, so that elements resolve only from the
     * collected source roots.
     */
    private static final ClassPath EMPTY_CLASSPATH = ClassPathSupport.createClassPath(new FileObject[0]);

    private static final Logger LOGGER = Logger.getLogger("AlveRo Java Profiler 8.0.30");

    /**
     * Maps "a.b.C" (and a nested "a.b.C$D") to "a/b/C.java" on the globally registered source roots.
     * Returns null when the lookup throws.
     */
    private static FileObject findSourceFile(String className) {
        Assertions.requireNonNull(className);
        try {
            return GlobalPathRegistry.getDefault().findResource(ClassNameUtils.getOuterClassName(className).replaceAll("\\.", "/") + ".java");
        }
        catch (Exception e) {
            // Any lookup failure is printed and reported as null, which openLine turns into a
            // false result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when the source file, its data object and its editor cookie all exist and
     * the line is in range; lineNumber is 1-based.
     */
    public static boolean openLine(final String className, int lineNumber) {
        FileObject srcFile = findSourceFile(className);
        if (srcFile == null) return false;

        DataObject dataObject;
        try {
            dataObject = DataObject.find(srcFile);
        }
        catch (DataObjectNotFoundException ignored) {
            return false;
        }

        EditorCookie editorCookie = dataObject.getCookie(EditorCookie.class);
        if (editorCookie == null) return false;

        try {
            editorCookie.getLineSet().getOriginal(lineNumber - 1).show(Line.SHOW_GOTO);
            return true;
        }
        catch (IndexOutOfBoundsException ignored) {
            return false;
        }
    }

    /**
     * A non-null fieldName takes precedence and skips method lookup even when no field matches;
     * otherwise a non-empty methodName is tried, and the declaring class is opened when nothing
     * matched. A true result means the opening was scheduled, because the editor is opened later
     * on the event thread.
     */
    public static boolean openMember(final String className, final String fieldName, final String methodName, final String[] paramTypes) {
        final Project mainProject = OpenProjects.getDefault().getMainProject();
        final JavaSource source = sourceFor(mainProject);
        // Starts at FALSE, so a failed task or an unresolved element yields false.
        final ValueHolder result = new ValueHolder(Boolean.FALSE);
        try {
            source.runUserActionTask(new CancellableTask<CompilationController>() {
                public void cancel() {
                }

                public void execute(CompilationController controller) throws Exception {
                    // The source must reach UP_TO_DATE before elements can be queried from the
                    // controller.
                    controller.toPhase(JavaSource.Phase.UP_TO_DATE);
                    Element element = null;

                    final TypeElement declaringClass = findTypeElement(className, controller);
                    if (fieldName != null) element = findField(declaringClass, fieldName);
                    else if ((methodName != null) && (methodName.length() > 0)) {
                        // findField checks for a null class itself, but findMethod does not, hence
                        // the guard here.
                        if (declaringClass != null) element = findMethod(declaringClass, methodName, paramTypes);
                    }
                    if (element == null) element = declaringClass;
                    if (element != null) {
                        final Element elementCopy = element;
                        String openingStatus = MessageFormat.format("Opening {0}", elementCopy.toString()) + " ...";
                        StatusDisplayer.getDefault().setStatusText(openingStatus);
                        result.setValue(Boolean.TRUE);
                        // Opening the editor is UI work, and the task may run off the event
                        // thread.
                        runOnEventThread(new Runnable() {
                            public void run() {
                                UiUtils.open(source.getClasspathInfo(), elementCopy);
                                // clear the status only if nothing else replaced it meanwhile
                                if (openingStatus.equals(StatusDisplayer.getDefault().getStatusText())) StatusDisplayer.getDefault().setStatusText("");
                            }
                        });
                    }
                }

                public void run(CompilationController parameter) throws Exception {
                    execute(parameter);
                }
            }, false);
        }
        catch (Exception ignored) {
        }
        return (Boolean)result.getValue();
    }

    /**
     * Runs at once when already on the event thread, otherwise queues the runnable and returns
     * without waiting.
     */
    private static void runOnEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run();
        else SwingUtilities.invokeLater(runnable);
    }

    /**
     * First tries the canonical form, e.g. "a.b.C$D" becomes "a.b.C.D". If that fails, as for a
     * name like "a.b.C$1", it loads the top-level class "a.b.C" and scans its source for a class
     * whose binary name equals className. It returns the top-level class when the scan finds
     * nothing, and null when there is no usable '$' or the top-level class is unknown.
     */
    private static TypeElement findTypeElement(String className, CompilationController controller) {
        if ((className == null) || (controller == null)) return null;
        TypeElement classElement = controller.getElements().getTypeElement(className.replace('$', '.'));
        if (classElement != null) return classElement;
        // nested class: scan the source of its top level class for the binary name
        try {
            controller.toPhase(JavaSource.Phase.RESOLVED);
            String binaryName = className;
            int firstDollarIndex = className.indexOf('$');
            // No '$', or one at index 0, leaves no top-level name to search from.
            if (firstDollarIndex <= 0) return null;
            String topLevelClassName = className.substring(0, firstDollarIndex);
            classElement = controller.getElements().getTypeElement(topLevelClassName);
            if (classElement == null) return null;
            FileObject fileObject = SourceUtils.getFile(classElement, controller.getClasspathInfo());
            // Pre-filled with the top-level element, so that element is the fallback when no
            // nested class matches.
            final ValueHolder resultHolder = new ValueHolder(classElement);
            try {
                JavaSource.forFileObject(fileObject).runUserActionTask(new CancellableTask<CompilationController>() {
                    public void cancel() {
                    }

                    public void execute(final CompilationController controller) {
                        try {
                            controller.toPhase(JavaSource.Phase.UP_TO_DATE);
                        }
                        catch (IOException e) {
                            LOGGER.log(Level.WARNING, e.getMessage(), e);
                        }

                        // visitClass routes every class node through findClass, which stops
                        // descending into a class once it matches and otherwise continues into
                        // nested classes via super.visitClass.
                        new TreePathScanner() {
                            public Void findClass(ClassTree node, String binaryName) {
                                Element element = controller.getTrees().getElement(getCurrentPath());
                                // Only ElementKind.CLASS is compared, so interfaces, enums and
                                // annotation types are never matched here.
                                if ((element.getKind() == ElementKind.CLASS) && ElementUtilities.getBinaryName((TypeElement)element).equals(binaryName)) {
                                    resultHolder.setValue(element);
                                    return null;
                                }
                                else return (Void)super.visitClass(node, binaryName);
                            }

                            @Override
                            public Object visitClass(ClassTree node, Object p) {
                                return findClass(node, (String)p);
                            }
                        }.scan(controller.getCompilationUnit(), binaryName);
                    }

                    public void run(CompilationController parameter) throws Exception {
                        execute(parameter);
                    }
                }, false);
            }
            catch (Throwable t) {
                LOGGER.log(Level.WARNING, t.getMessage(), t);
                t.printStackTrace();
            }
            classElement = (TypeElement)resultHolder.getValue();
        }
        catch (Throwable t) {
            LOGGER.log(Level.WARNING, t.getMessage(), t);
            t.printStackTrace();
        }
        return classElement;
    }

    /**
     * The name "<init>" selects constructors, and any other name selects ordinary methods; the
     * first one whose name and parameter types match is returned.
     */
    private static ExecutableElement findMethod(TypeElement typeElement, String methodName, String[] argTypes) {
        String constructor = "<init>";
        Iterable<ExecutableElement> methods = (methodName.equals(constructor)) ? ElementFilter.constructorsIn(typeElement.getEnclosedElements()) : ElementFilter.methodsIn(typeElement.getEnclosedElements());
        for (ExecutableElement method : methods) {
            if (!matchesName(methodName, method)) continue;
            if (!matchesParameters(argTypes, method)) continue;
            return method;
        }
        return null;
    }

    /**
     * Matches on simple name only and returns the first field found, or null.
     */
    private static VariableElement findField(TypeElement typeElement, String fieldName) {
        if (typeElement == null || fieldName == null) return null;
        for (VariableElement field : ElementFilter.fieldsIn(typeElement.getEnclosedElements())) {
            if (field.getSimpleName().contentEquals(fieldName)) return field;
        }
        return null;
    }

    /**
     * Maps JVM-style names to element kinds: "<clinit>" matches a static initializer, "<init>"
     * matches constructors and instance initializers, and other names match only methods.
     */
    private static boolean matchesName(String methodName, ExecutableElement method) {
        switch (method.getKind()) {
            case STATIC_INIT:
                return methodName.equals("<clinit>");
            case INSTANCE_INIT:
            case CONSTRUCTOR:
                return methodName.equals("<init>");
            case METHOD:
                return method.getSimpleName().contentEquals(methodName);
            default:
                return false;
        }
    }

    /**
     * Compares the parameter count, then each type's string form exactly, so argTypes must be
     * spelled as TypeMirror.toString gives them, e.g. {"int", "java.lang.String"}.
     */
    private static boolean matchesParameters(String[] argTypes, ExecutableElement method) {
        List<? extends VariableElement> parameters = method.getParameters();
        if (parameters.size() != argTypes.length) return false;
        int index = 0;
        for (VariableElement parameter : parameters) if (!parameter.asType().toString().equals(argTypes[index++])) return false;
        return true;
    }

    /**
     * With no main project, every globally registered source root is used.
     */
    private static JavaSource sourceFor(Project project) {
        if (project == null) return createSource(GlobalPathRegistry.getDefault().getSourceRoots().toArray(new FileObject[0]));
        else return createSource(collectSourceRoots(project));
    }

    private static FileObject[] collectSourceRoots(Project project) {
        Set<FileObject> roots = new HashSet<FileObject>();
        Set<Project> projects = new HashSet<Project>();
        // The starting project is marked visited so a subproject cycle that leads back to it
        // stops.
        projects.add(project);
        addSourceRoots(project, projects, roots);
        return roots.toArray(new FileObject[0]);
    }

    private static void addSourceRoots(Project project, Set<Project> visited, Set<FileObject> roots) {
        Sources sources = ProjectUtils.getSources(project);
        // Only source groups of type "java" contribute roots.
        for (SourceGroup sg : sources.getSourceGroups("java")) roots.add(sg.getRootFolder());
        SubprojectProvider subprovider = project.getLookup().lookup(SubprojectProvider.class);
        if (subprovider == null) return;
        for (Project subproject : subprovider.getSubprojects()) {
            // visited.add returns false for a project already seen, so cycles and shared
            // subprojects are walked once.
            if (visited.add(subproject)) addSourceRoots(subproject, visited, roots);
        }
    }

    private static JavaSource createSource(FileObject[] roots) {
        ClassPath sCP = ClassPathSupport.createClassPath(roots);
        // The empty file list binds the JavaSource to no file, so it serves only for element
        // lookup through the class path.
        return JavaSource.create(ClasspathInfo.create(EMPTY_CLASSPATH, EMPTY_CLASSPATH, sCP), Collections.<FileObject> emptyList());
    }

    /**
     * Mutable box that lets anonymous tasks pass results out; equals and hashCode delegate to the
     * held value, and equals compares that value with the argument itself.
     */
    public static final class ValueHolder {
        Object value;

        public ValueHolder(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object newValue) {
            this.value = newValue;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return value.equals(obj);
        }
    }
}
