/*
 * Opens source in the IDE editor for a class member or a line given by its binary class name.
 * openLine turns the class name into a .java path, looks it up on the globally registered paths
 * and jumps to a 1-based line. openElement finds the type through the class indexes of the scanned
 * source and binary roots, which are collected reflectively from the IDE's repository updater. It
 * resolves the type in a user action task, narrows it to the named field or method, falls back to
 * the class itself, and opens the result on the event thread. Both return false when nothing could
 * be located.
 */
package com.alvero.plugin.netbeans65.actions;

import com.alvero.ideplugin.ClassNameUtils;
import com.alvero.util.Assertions;

import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Hashtable;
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
import org.netbeans.api.java.source.UiUtils;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.awt.StatusDisplayer;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.Line;
import org.openide.util.Lookup;
import org.openide.windows.WindowManager;

public final class SourceNavigator {
  /**
   * Fills the unused path slots when a ClasspathInfo is built for a single root.
   */
  private static final ClassPath EMPTY_CLASSPATH = ClassPathSupport.createClassPath(new FileObject[0]);

  /**
   * Any exception during the lookup is printed and turned into null.
   */
  private static FileObject findSourceFile(String className) {
    Assertions.requireNonNull(className);

    try {
      // The dots are mapped, so "a.b.C" is looked up as "a/b/C.java" on all registered paths.
      // A nested "a.b.C$D" is in the same file.
      return GlobalPathRegistry.getDefault().findResource(ClassNameUtils.getOuterClassName(className).replaceAll("\\.", "/") + ".java");
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * lineNo is 1-based and converted to the line set's 0-based index. An out-of-range line yields
   * false; true means the jump was requested.
   */
  public static boolean openLine(String className, int lineNo) {
    FileObject fo = findSourceFile(className);
    if (fo == null) return false;

    final DataObject dataObject;
    try {
      dataObject = DataObject.find(fo);
    } catch (DataObjectNotFoundException e) {
      return false;
    }

    // A file with no editor support can't be shown.
    EditorCookie ec = dataObject.getCookie(EditorCookie.class);
    if (ec == null) return false;

    final Line.Set ls = ec.getLineSet();
    try {
      final Line line = ls.getOriginal(lineNo - 1);
      line.show(Line.SHOW_GOTO);
    } catch (IndexOutOfBoundsException e) {
      return false;
    }

    return true;
  }

  /**
   * fieldName takes precedence over methodName. parameterTypes is needed whenever a method name is
   * given.
   */
  public static boolean openElement(String className, final String fieldName, final String methodName, final String[] parameterTypes) {
    final SourceHandle handle = findSourceHandle(className);
    if (handle == null) return false;

    // A holder is used because the anonymous task can't assign to a local variable.
    final MutableHolder isOpened = new MutableHolder(Boolean.FALSE);

    try {
      handle.source.runUserActionTask(new CancellableTask() {
        public void cancel() {
        }

        public void resolveAndOpen(final CompilationController compilationController) throws Exception {
          // Brings the source to the up-to-date phase before the handle is resolved against it.
          compilationController.toPhase(JavaSource.Phase.UP_TO_DATE);
          Element toOpen = (TypeElement) handle.handle.resolve(compilationController);

          Element declaringClass = toOpen;
          if (fieldName != null) {
            toOpen = findField((TypeElement) declaringClass, fieldName);
          } else if (methodName != null && methodName.length() > 0 && declaringClass != null) {
            toOpen = findMethod((TypeElement) declaringClass, methodName, parameterTypes);
          }

          // A member that isn't found falls back to its declaring class.
          if (toOpen == null) {
            toOpen = declaringClass;
          }

          if (toOpen != null) {
            final Element mdl = toOpen;
            final String s = MessageFormat.format("Opening {0}", new Object[]{mdl.toString()});
            final String msg = s + " ...";
            StatusDisplayer.getDefault().setStatusText(msg);
            isOpened.setValue(Boolean.TRUE);

            // The editor opens on the event thread. The status line is cleared only if it still
            // shows this message, and then the main window is raised.
            runOnEventThread(new Runnable() {
              public void run() {
                UiUtils.open(handle.source.getClasspathInfo(), mdl);
                if (msg.equals(StatusDisplayer.getDefault().getStatusText())) {
                  StatusDisplayer.getDefault().setStatusText("");
                }

                WindowManager.getDefault().getMainWindow().toFront();
              }
            });
          }
        }

        public void run(Object compilationController) throws Exception {
          resolveAndOpen((CompilationController) compilationController);
        }
      }, false);
    } catch (Exception ignored) {
    }

    // The flag is set when an element is chosen, which is before the editor actually opens on the
    // event thread.
    return (Boolean) isOpened.getValue();
  }

  private static void runOnEventThread(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  private static ExecutableElement findMethod(TypeElement elem, String methodName, String[] parameterTypes) {
    List<ExecutableElement> candidates;
    // "<init>" searches constructors; any other name searches ordinary methods.
    if (methodName.equals("<init>")) {
      candidates = ElementFilter.constructorsIn(elem.getEnclosedElements());
    } else {
      candidates = ElementFilter.methodsIn(elem.getEnclosedElements());
    }

    // Overloads are told apart only by their parameter types, and the first full match wins.
    for (ExecutableElement candidate : candidates) {
      if (!matchesMethodName(methodName, candidate)) continue;
      if (!matchesParameterTypes(parameterTypes, candidate)) continue;
      return candidate;
    }

    return null;
  }

  /**
   * Matches by simple name; a null type or name gives null.
   */
  private static VariableElement findField(TypeElement elem, String fieldName) {
    if (elem == null || fieldName == null) return null;
    List<VariableElement> fields = ElementFilter.fieldsIn(elem.getEnclosedElements());
    for (VariableElement field : fields) {
      if (field.getSimpleName().contentEquals(fieldName)) {
        return field;
      }
    }

    return null;
  }

  private static boolean matchesMethodName(String methodName, ExecutableElement candidate) {
    switch (candidate.getKind()) {
      case CONSTRUCTOR:
      case INSTANCE_INIT:
        return methodName.equals("<init>");
      case STATIC_INIT:
        return methodName.equals("<clinit>");
      case METHOD:
        return candidate.getSimpleName().contentEquals(methodName);
    }

    return false;
  }

  /**
   * The counts must be equal, and each string must equal the string form of the parameter's type,
   * in order.
   */
  private static boolean matchesParameterTypes(String[] parameterTypes, ExecutableElement candidate) {
    List<? extends VariableElement> parameters = candidate.getParameters();

    if (parameters.size() != parameterTypes.length) return false;

    int index = 0;
    for (VariableElement parameter : parameters) {
      if (!parameter.asType().toString().equals(parameterTypes[index++])) return false;
    }

    return true;
  }

  /**
   * Calls a no-argument declared method, never an inherited one. The lookup uses the object's own
   * class when an object is given, otherwise klass, for a static call. Access checks are switched
   * off first.
   */
  private static Object invokeDeclaredMethod(Class klass, Object object, String methodName) throws Exception {
    Method method;

    if (object != null) {
      method = object.getClass().getDeclaredMethod(methodName);
    } else {
      Assertions.requireNonNull(klass);
      method = klass.getDeclaredMethod(methodName);
    }

    method.setAccessible(true);
    return method.invoke(object);
  }

  // Collects the scanned source and binary roots through the IDE's internal repository updater
  private static SourceHandle findSourceHandle(String className) {
    // Each root gets its own ClasspathInfo. Source roots are searched in SOURCE scope, and binary
    // roots are placed in the boot slot and searched in DEPENDENCIES scope.
    Hashtable<ClasspathInfo, ClassIndex.SearchScope> allClassPathes = new Hashtable<ClasspathInfo, ClassIndex.SearchScope>();

    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class rupCls = cl.loadClass("org.netbeans.modules.java.source.usages.RepositoryUpdater");
      Object ru = invokeDeclaredMethod(rupCls, null, "getDefault");

      List<? extends ClassPath.Entry> srcList = ((ClassPath) invokeDeclaredMethod(null, ru, "getScannedSources")).entries();
      for (ClassPath.Entry entry : srcList) {
        ClassPath cp = ClassPathSupport.createClassPath(new URL[]{entry.getURL()});
        allClassPathes.put(ClasspathInfo.create(EMPTY_CLASSPATH, EMPTY_CLASSPATH, cp), ClassIndex.SearchScope.SOURCE);
      }

      Class jbeCls = cl.loadClass("org.netbeans.modules.java.BinaryElementOpen");
      // Binary roots with no known source root are skipped, unless a BinaryElementOpen service is
      // registered in the default lookup.
      boolean jbe = Lookup.getDefault().lookup(jbeCls) != null;
      List<? extends ClassPath.Entry> scannedBinaries = ((ClassPath) invokeDeclaredMethod(null, ru, "getScannedBinaries")).entries();
      for (ClassPath.Entry entry : scannedBinaries) {
        if (!jbe && SourceForBinaryQuery.findSourceRoots(entry.getURL()).getRoots().length == 0) continue;
        allClassPathes.put(ClasspathInfo.create(ClassPathSupport.createClassPath(new URL[]{entry.getURL()}), EMPTY_CLASSPATH, EMPTY_CLASSPATH), ClassIndex.SearchScope.DEPENDENCIES);
      }
    } catch (Exception e) {
      // Any reflective failure makes the search give up, so openElement returns false.
      return null;
    }

    // The simple name follows the last '$' if there is one, else the last '.'. For example,
    // "a.b.C$D" gives "D" and "a.b.C" gives "C".
    String simpleName = className.substring(className.lastIndexOf((className.lastIndexOf('$') == -1) ? '.' : '$') + 1);

    for (ClasspathInfo cpInfo : allClassPathes.keySet()) {
      ClassIndex idx = cpInfo.getClassIndex();

      for (ElementHandle<TypeElement> handle : idx.getDeclaredTypes(simpleName, ClassIndex.NameKind.SIMPLE_NAME, EnumSet.of(allClassPathes.get(cpInfo)))) {
        // The index is searched by simple name, so candidates are kept only when their binary name
        // equals the requested one.
        if (!className.equals(handle.getBinaryName())) continue;

        FileObject fo = SourceUtils.getFile(handle, cpInfo);
        if (fo != null) {
          JavaSource javaSource = JavaSource.forFileObject(fo);
          if (javaSource != null) {
            return new SourceHandle(javaSource, handle);
          }
        }
        // After the first exact match in a root, that root is left even if no file or source was
        // found. Hashtable order is unspecified, so the winner among several roots isn't fixed.
        break;
      }
    }

    return null;
  }

  /**
   * A settable box; hashCode and equals delegate to the held value.
   */
  public static final class MutableHolder {
    Object value;

    public MutableHolder(Object value) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      this.value = value;
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public boolean equals(Object object) {
      return value.equals(object);
    }
  }

  /**
   * Pairs the JavaSource to run the task on with the type handle to resolve inside it; neither may
   * be null.
   */
  private final static class SourceHandle {
    final JavaSource source;
    final ElementHandle handle;

    public SourceHandle(JavaSource source, ElementHandle handle) {
      Assertions.requireNonNull(source);
      Assertions.requireNonNull(handle);
      this.source = source;
      this.handle = handle;
    }
  }
}
