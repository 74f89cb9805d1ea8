package com.alvero.plugin.netbeans69.source;

import com.alvero.ideplugin.ClassNameUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.swing.SwingUtilities;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.classpath.GlobalPathRegistry;
import org.netbeans.api.java.queries.SourceForBinaryQuery;
import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.ClassIndex;
import org.netbeans.api.java.source.ClasspathInfo;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.api.java.source.ui.ElementOpen;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.awt.StatusDisplayer;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.Line;
import org.openide.util.Lookup;
import org.openide.windows.WindowManager;

import com.alvero.util.Preconditions;

/**
 * Opens a java source file at a specific line or member location.
 */
public final class SourceOpener {

    /**
     * Fills the unused slots of ClasspathInfo.create so each info searches exactly one root.
     */
    private static final ClassPath emptyPath = ClassPathSupport.createClassPath(new FileObject[0]);

    /**
     * Mutable box that lets the anonymous task report a result. hashCode and equals delegate to
     * the held value, so a null value makes them throw, and equals compares that value with the
     * argument itself.
     */
    public static final class ValueHolder  {
        Object value;


        public ValueHolder(Object value) {
            this.value = value;
        }

        public Object get() {
            return value;
        }

        public void set(Object o) {
            value = o;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return value.equals(o);
        }

    }
    /**
     * Used to store the JavaSource object and corresponding elementHandle for our source file.
     */
    private static final class SourceTarget {
        final JavaSource source;
        final ElementHandle handle;

        /**
         * Both the source and the handle are required non-null.
         */
        public SourceTarget(JavaSource fq, ElementHandle e) {
            Preconditions.checkNotNull(fq);
            Preconditions.checkNotNull(e);
            source = fq;
            handle = e;
        }
    }

    /**
     * Searches all netbeans classpath items (source, library) for java file matching className
     * @param className - fully qualified class name
     * @return the source file, or null if not found
     */
    private static FileObject findFile(String className) {
        Preconditions.checkNotNull(className);
        FileObject file = null;
        try {
            // For example, "a.b.C" and "a.b.C$D" become "a/b/C.java". On any error the trace is
            // printed and null is returned.
            final String path = ClassNameUtils.getOuterClassName(className).replaceAll("\\.", "/") + ".java";
            file = GlobalPathRegistry.getDefault().findResource(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Opens a Java file to a specific line number
     * @param file - file to open
     * @param line - line number in file
     * @return true if open sucessful
     */
    public static boolean openLine(String file, int line) {
        boolean result = false;
        FileObject fo = findFile(file);
        if (fo != null) {
            DataObject od = null;
            try {
                od = DataObject.find(fo);
            } catch (DataObjectNotFoundException ex) {
                return false;
            }
            EditorCookie ed = od.getCookie(EditorCookie.class);
            if (ed != null) {
                try {
                    // line is 1-based while getOriginal takes a 0-based index. An out-of-range
                    // line leaves the result false.
                    Line l = ed.getLineSet().getOriginal(line - 1);
                    runOnEdt(new Runnable() {

                        @Override
                        public void run() {
                            l.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
                        }
                    });
                    result = true;
                } catch (IndexOutOfBoundsException ioobe) {
                }
            }
        }
        return result;
    }

    /**
     * Opens a Java file to a specific field, or method and parameter signature
     * @param javaName - name of the java class
     * @param fieldName - name of the field, or null
     * @param methodName - name of the method
     * @param parameters - parameters defining the signature
     * @return true if successfully opened
     */
    public static boolean openElement(String javaName, String fieldName, String methodName, String[] parameters) {
        SourceTarget tgt = resolveTarget(javaName);
        if (tgt == null) {
            return false;
        }
        // Starts false and is set true before the EDT open runs. So true means an element was
        // found and scheduled, not that the editor opened.
        ValueHolder out = new ValueHolder(false);
        try {
            tgt.source.runUserActionTask(new CancellableTask<CompilationController>() {

                @Override
                public void cancel() {
                // nothing to do
                }

                @Override
                public void run(CompilationController cc) throws Exception {
                    cc.toPhase(JavaSource.Phase.UP_TO_DATE);
                    Element toOpen = null;
                    // May resolve to null; findField tolerates that, findMethod needs the check
                    // below.
                    final TypeElement type = (TypeElement) tgt.handle.resolve(cc);

                    // A field name takes precedence over a method name. An unmatched field or
                    // method falls back to opening the class itself.
                    if (fieldName != null) {
                        toOpen = findField(type, fieldName);
                    } else if (methodName != null && methodName.length() > 0) {
                        if (type != null)
                             toOpen = findMethod(type, methodName, parameters);
                    }
                    if (null == toOpen) {
                        toOpen = type;
                    }
                    if (null != toOpen) {
                        final Element element = toOpen;
                        String message = MessageFormat.format("Opening {0}", element.toString());
                        final String statusText = message + " ...";
                        StatusDisplayer.getDefault().setStatusText(statusText);
                        out.set(true);
                        runOnEdt(new Runnable() {

                            @Override
                            public void run() {
                                ElementOpen.open(tgt.source.getClasspathInfo(), element);
                                // Clears the status only if nothing replaced this text in the
                                // meantime.
                                if (statusText.equals(StatusDisplayer.getDefault().getStatusText())) {
                                    StatusDisplayer.getDefault().setStatusText("");
                                }

                                WindowManager.getDefault().getMainWindow().toFront(); // bring main window to front
                            }
                        });
                    }
                }
            }, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (Boolean) out.get();
    }

    /**
     * Runs element open on Swing Event Dispatch Thread thread
     * @param r - runnable to execute
     */
    private static void runOnEdt(Runnable r) {
        // Runs inline when already on the EDT, otherwise queues it.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Finds the java method in the class
     * @param type - class
     * @param name - method
     * @param parameters - signature
     * @return - element to if found in signature
     */
    private static ExecutableElement findMethod(TypeElement type, String name, String[] parameters) {
        List executables;
        // "<init>" selects constructors; any other name searches only methods.
        if (name.equals("<init>")) { // NOI18N
            executables = ElementFilter.constructorsIn(type.getEnclosedElements());
        } else {
            executables = ElementFilter.methodsIn(type.getEnclosedElements());
        }
        for (Iterator it2 = executables.iterator(); it2.hasNext();) {
            ExecutableElement e = (ExecutableElement) it2.next();
            // The first match wins; overloads are told apart by the parameter list.
            if (matchesName(name, e) && matchesParameters(parameters, e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Finds the field that match the simple name in the element
     * @param e - element
     * @param fieldName - name to look for
     * @return the field, or null if not found
     */
    private static VariableElement findField(TypeElement e, String fieldName) {
        if ((e != null) && (fieldName != null)) {
            // Only fields declared directly in this type are searched, by simple name.
            for (VariableElement var : ElementFilter.fieldsIn(e.getEnclosedElements())) {
                if (var.getSimpleName().contentEquals(fieldName)) {
                    return var;
                }
            }
        }
        return null;
    }

    private static boolean matchesName(String name, ExecutableElement e) {
        // Any other element kind never matches.
        switch (e.getKind()) {
            case METHOD: {
              return e.getSimpleName().contentEquals(name);
            }

            case CONSTRUCTOR:
            case INSTANCE_INIT: {
              return name.equals("<init>"); // NOI18N
            }

            case STATIC_INIT: {
              return name.equals("<clinit>"); // NOI18N
            }
        }

        return false;
    }

    /**
     * Counts must match exactly, and each type's toString must equal the given string, such as
     * "int[]" or "java.lang.String". A null parameters array throws.
     */
    private static boolean matchesParameters(String[] parameters, ExecutableElement e) {
        List<? extends VariableElement> parms = e.getParameters();
        if (parms.size() != parameters.length) {
            return false;
        }
        int index = 0;
        for (VariableElement parm : parms) {
            if (!parm.asType().toString().equals(parameters[index++])) {
                return false;
            }
        }
        return true;
    }

    /**
     * With a null instance a static method of klass is called; otherwise the method is looked up
     * on the instance's runtime class.
     */
    private static Object invokeNoArg(Class klass, Object instance, String method) throws Exception {
        Method meth = null;
        if (instance != null) {
            meth = instance.getClass().getDeclaredMethod(method);
        } else {
            Preconditions.checkNotNull(klass);
            meth = klass.getDeclaredMethod(method);
        }
        meth.setAccessible(true);
        return meth.invoke(instance);
    }

    private static SourceTarget resolveTarget(String targetClass) {

        // Construct a classpath based off known source (project) and library classpaths.
        final Hashtable<ClasspathInfo, ClassIndex.SearchScope> roots = 
                new Hashtable<ClasspathInfo, ClassIndex.SearchScope>();
        try {
            // PathRegistry is reached reflectively through the context class loader. Any failure
            // here makes resolveTarget return null, and openElement then returns false.
            Class pathRegistryClass =
                    Thread.currentThread().getContextClassLoader().loadClass(
                        "org.netbeans.modules.parsing.impl.indexing.PathRegistry");
            Object pathRegistry = invokeNoArg(pathRegistryClass, null, "getDefault");
            for (URL url : (Collection<URL>) invokeNoArg(null, pathRegistry, "getSources")) {
                // Each source or library root gets its own ClasspathInfo, with the root as its
                // source path.
                final ClasspathInfo cpInfo = ClasspathInfo.create(emptyPath, emptyPath,
                        ClassPathSupport.createClassPath(new URL[]{url}));
                roots.put(cpInfo, ClassIndex.SearchScope.SOURCE);
            }
            for (URL url : (Collection<URL>) invokeNoArg(null, pathRegistry, "getLibraries")) {
                final ClasspathInfo cpInfo = ClasspathInfo.create(emptyPath, emptyPath,
                        ClassPathSupport.createClassPath(new URL[]{url}));
                roots.put(cpInfo, ClassIndex.SearchScope.SOURCE);
            }
            Class binaryElementOpen =
                    Thread.currentThread().getContextClassLoader().loadClass(
                        "org.netbeans.modules.java.BinaryElementOpen");
            // When no BinaryElementOpen is registered, a binary root is kept only if it has
            // attached source roots.
            boolean binaryElementOpenDisabled = Lookup.getDefault().lookup(binaryElementOpen) == null;

            // Binary libraries are only used when they can be opened: with sources or via BinaryElementOpen.
            for (URL url : (Collection<URL>) invokeNoArg(null, pathRegistry, "getBinaryLibraries")) {
                if (!binaryElementOpenDisabled
                        || SourceForBinaryQuery.findSourceRoots(url).getRoots().length != 0) {
                    // The binary root goes in the boot slot and is searched with the DEPENDENCIES
                    // scope.
                    final ClasspathInfo cpInfo = ClasspathInfo.create(ClassPathSupport.createClassPath(new URL[]{url}),
                            emptyPath, emptyPath);
                    roots.put(cpInfo, ClassIndex.SearchScope.DEPENDENCIES);
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Extract the target class without package (for short name), ie "com.alvero.Test".
        String sName = targetClass.substring(targetClass.lastIndexOf(
            targetClass.lastIndexOf('$') == -1 ? '.' : '$') + 1);
        // Search for our target class using the roots classpath info.
        for (ClasspathInfo cpInfo : roots.keySet()) {
            final Set<ElementHandle<TypeElement>> handles =
                    cpInfo.getClassIndex().getDeclaredTypes(sName, ClassIndex.NameKind.SIMPLE_NAME,
                    EnumSet.of(roots.get(cpInfo)));
            for (ElementHandle<TypeElement> handle : handles) {
                // The first handle whose binary name matches ends the search in this root. If it
                // has no file or source, the next root is tried.
                if (targetClass.equals(handle.getBinaryName())) {
                    FileObject targetFile = SourceUtils.getFile(handle, cpInfo);
                    if (targetFile != null) {
                        JavaSource fqTarget = JavaSource.forFileObject(targetFile);
                        if (fqTarget != null) {
                            return new SourceTarget(fqTarget, handle);
                        }
                    }
                    break;
                }
            }
        }
        return null;
    }
}
