/*
 * Opens Java source in the NetBeans editor for a class, field, method or line named by binary
 * class name. Line navigation maps the outer class to a .java path in the global source registry
 * and shows the line through the file's editor cookie. Element navigation gathers a ClasspathInfo
 * for each source root, library root and qualifying binary library in the IDE's internal path
 * registry (reached by reflection), searches their class indexes for the exact binary name, then
 * resolves the member in a parser task and opens it on the Swing event thread. Failed lookups end
 * in false or null rather than exceptions.
 */
package com.alvero.plugin.netbeans68.editor;

import com.alvero.ideplugin.ClassNameUtils;
import com.alvero.util.Preconditions;

import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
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

public final class SourceNavigator {

  /**
   * An empty classpath shared as the boot and compile path of every search scope, so each index
   * query covers only the one root placed in it.
   */
  private static final ClassPath classPath = ClassPathSupport.createClassPath(new FileObject[0]);

  /**
   * Throws on a null name; any other failure is printed and yields null.
   */
  private static FileObject findSourceFile(String className) {
    Preconditions.checkNotNull(className);
    try {
      // For example, a.b.C maps to a/b/C.java, and so does the nested a.b.C$D.
      String file = ClassNameUtils.getOuterClassName(className).replaceAll("\\.", "/") + ".java";
      return GlobalPathRegistry.getDefault().findResource(file);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static boolean openLine(String className, int line) {
    FileObject fo = findSourceFile(className);
    if (fo == null) {
      return false;
    }
    DataObject dobj;
    try {
      dobj = DataObject.find(fo);
    } catch (DataObjectNotFoundException e) {
      return false;
    }
    EditorCookie ec = dobj.getCookie(EditorCookie.class);
    if (ec == null) {
      return false;
    }
    try {
      Line.Set set = ec.getLineSet();
      Line l = set.getOriginal(line - 1);
      l.show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
      return true;
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
  }

  /**
   * A field name takes priority over a method name; when neither resolves, the class itself is
   * opened. True means an element was found and scheduled; the editor opens it later on the event
   * thread.
   */
  public static boolean openElement(final String className, final String fieldName, final String methodName, final String[] parameterTypes) {
    final SourceLocation location = findSourceLocation(className);
    if (location == null) {
      return false;
    }
    // The anonymous task can only capture final locals, so it reports success through this mutable
    // box.
    final Holder holder = new Holder(Boolean.FALSE);
    try {
      location.source.runUserActionTask(new CancellableTask() {
        public void cancel() {}

        public void process(CompilationController ci) throws Exception {
          // Resolving a handle needs a fully parsed, up-to-date compilation.
          ci.toPhase(JavaSource.Phase.UP_TO_DATE);
          // May be null if the handle no longer resolves; then no field is found, the method
          // search is skipped and nothing opens.
          TypeElement topClass = (TypeElement)location.handle.resolve(ci);
          Element el = null;
          if (fieldName != null) {
            el = findField(topClass, fieldName);
          } else if (methodName != null && methodName.length() > 0 && topClass != null) {
            el = findExecutable(topClass, methodName, parameterTypes);
          }
          if (el == null) {
            el = topClass;
          }

          if (el != null) {
            final Element openTarget = el;
            String text = MessageFormat.format("Opening {0}", el.toString());
            final String statusText = text + " ...";
            StatusDisplayer.getDefault().setStatusText(statusText);
            holder.setValue(Boolean.TRUE);
            runOnEventThread(new Runnable() {
              public void run() {
                ElementOpen.open(location.source.getClasspathInfo(), openTarget);
                // Clears the status bar only if no other message replaced the "Opening" text in
                // the meantime.
                if (statusText.equals(StatusDisplayer.getDefault().getStatusText())) {
                  StatusDisplayer.getDefault().setStatusText("");
                }
                WindowManager.getDefault().getMainWindow().toFront();
              }
            });
          }
        }

        public void run(Object parameter) throws Exception {
          process((CompilationController) parameter);
        }
      }, false);
    } catch (Exception e) {
      // ignore
    }
    return ((Boolean)holder.getValue()).booleanValue();
  }

  /**
   * Runs immediately when already on the event thread, otherwise queues the work.
   */
  private static void runOnEventThread(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * "<init>" searches constructors; any other name searches methods declared directly on the type.
   * The first one whose name and full parameter list match is returned.
   */
  private static ExecutableElement findExecutable(TypeElement type, String name, String[] parameterTypes) {
    List<? extends ExecutableElement> executables;
    if (name.equals("<init>")) {
      executables = ElementFilter.constructorsIn(type.getEnclosedElements());
    } else {
      executables = ElementFilter.methodsIn(type.getEnclosedElements());
    }
    for (ExecutableElement method: executables) {
      if (matchesName(name, method) && matchesParameters(parameterTypes, method)) {
        return method;
      }
    }
    return null;
  }

  /**
   * Matches by simple name among fields declared directly on the type, not inherited ones.
   */
  private static VariableElement findField(TypeElement type, String fieldName) {
    if (type == null || fieldName == null) {
      return null;
    }
    List<? extends VariableElement> fields = ElementFilter.fieldsIn(type.getEnclosedElements());
    for (VariableElement field: fields) {
      if (field.getSimpleName().contentEquals(fieldName)) {
        return field;
      }
    }
    return null;
  }

  private static boolean matchesName(String methodName, ExecutableElement method) {
    switch (method.getKind()) {
    case INSTANCE_INIT:
    case CONSTRUCTOR:
      return methodName.equals("<init>");
    case STATIC_INIT:
      return methodName.equals("<clinit>");
    case METHOD:
      return method.getSimpleName().contentEquals(methodName);
    default:
      return false;
    }
  }

  /**
   * Compares each parameter's TypeMirror text, so callers must pass types in that form. For
   * example, foo(String s, int[] n) matches {"java.lang.String", "int[]"} but not {"String",
   * "int[]"}.
   */
  private static boolean matchesParameters(String[] parameterTypes, ExecutableElement method) {
    List<? extends VariableElement> parameters = method.getParameters();
    if (parameters.size() != parameterTypes.length) {
      return false;
    }
    int i = 0;
    for (VariableElement parameter: parameters) {
      String text1 = parameter.asType().toString();
      String text2 = parameterTypes[i++];
      if (!text1.equals(text2)) {
        return false;
      }
    }
    return true;
  }

  /**
   * With an instance, the method is looked up on its runtime class and clazz is ignored; without
   * one, it is called statically on clazz.
   */
  private static Object invokeNoArg(Class clazz, Object instance, String methodName) throws Exception {
    Method method;
    if (instance != null) {
      method = instance.getClass().getDeclaredMethod(methodName);
    } else {
      Preconditions.checkNotNull(clazz);
      method = clazz.getDeclaredMethod(methodName);
    }
    method.setAccessible(true);
    return method.invoke(instance);
  }

  /**
   * Maps each ClasspathInfo to its search scope: source and library roots go into the source path
   * with SOURCE scope, and binary roots go into the boot path with DEPENDENCIES scope. Any
   * reflection error aborts the whole search with null.
   */
  private static SourceLocation findSourceLocation(String className) {
    Hashtable infos = new Hashtable();
    try {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      Class clazz = classLoader.loadClass("org.netbeans.modules.parsing.impl.indexing.PathRegistry");
      Object pathRegistry = invokeNoArg(clazz, null, "getDefault");
      Collection<URL> sources = (Collection) invokeNoArg(null, pathRegistry, "getSources");
      for (URL prjSource: sources) {
        final ClassPath boot = classPath;
        final ClassPath compileClasspath = classPath;
        final ClassPath sourceClasspath = ClassPathSupport.createClassPath(new URL[]{prjSource});
        ClasspathInfo cpInfo = ClasspathInfo.create(boot, compileClasspath, sourceClasspath);
        infos.put(cpInfo, ClassIndex.SearchScope.SOURCE);
      }
      Collection<URL> libraries = (Collection) invokeNoArg(null, pathRegistry, "getLibraries");
      for (URL libRoot: libraries) {
        final ClassPath boot = classPath;
        final ClassPath compileClasspath = classPath;
        final ClassPath sourceClasspath = ClassPathSupport.createClassPath(new URL[]{libRoot});
        ClasspathInfo cpInfo = ClasspathInfo.create(boot, compileClasspath, sourceClasspath);
        infos.put(cpInfo, ClassIndex.SearchScope.SOURCE);
      }
      Class binClass = classLoader.loadClass("org.netbeans.modules.java.BinaryElementOpen");
      // When a BinaryElementOpen service is registered, binary roots are kept even without
      // attached sources; otherwise a root with no source roots is skipped.
      boolean hasOpen = Lookup.getDefault().lookup(binClass) != null;
      final ClassPath sourceClasspath = classPath;
      Collection<URL> binaryLibraries = (Collection) invokeNoArg(null, pathRegistry, "getBinaryLibraries");
      for (URL binRoot: binaryLibraries) {
        if (!hasOpen) {
          SourceForBinaryQuery.Result res = SourceForBinaryQuery.findSourceRoots(binRoot);
          if (res.getRoots().length == 0) {
            continue;
          }
        }
        final ClassPath boot = ClassPathSupport.createClassPath(new URL[]{binRoot});
        final ClassPath compileClasspath = sourceClasspath;
        ClasspathInfo cpInfo = ClasspathInfo.create(boot, compileClasspath, sourceClasspath);
        infos.put(cpInfo, ClassIndex.SearchScope.DEPENDENCIES);
      }
    } catch (Exception e) {
      return null;
    }
    // The index is searched by simple name: "a.b.Outer$Inner" gives "Inner" and "a.b.C" gives "C".
    // Hits are then filtered by exact binary name.
    int pos = className.lastIndexOf(className.lastIndexOf('$') == -1 ? '.' : '$');
    String shortName = className.substring(pos + 1);

    // Hashtable order is unspecified, so when a class exists under several roots, which one is
    // chosen is not fixed.
    for (Object o: infos.keySet()) {
      ClasspathInfo cpInfo = (ClasspathInfo)o;
      ClassIndex index = cpInfo.getClassIndex();
      ClassIndex.SearchScope scope = (ClassIndex.SearchScope) infos.get(cpInfo);
      Set<ElementHandle<TypeElement>> types = index.getDeclaredTypes(shortName, ClassIndex.NameKind.SIMPLE_NAME, EnumSet.of(scope));
      for (ElementHandle<TypeElement> element: types) {
        if (!className.equals(element.getBinaryName())) {
          continue;
        }
        FileObject file = SourceUtils.getFile(element, cpInfo);
        if (file != null) {
          JavaSource source = JavaSource.forFileObject(file);
          if (source != null) {
            return new SourceLocation(source, element);
          }
        }
        break; // matching handle has no usable source: go on with the next classpath
      }
    }
    return null;
  }

  /**
   * A mutable box; hashCode and equals delegate to the boxed value.
   */
  public static final class Holder {
    Object value;

    public Holder(Object value) {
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
    public boolean equals(Object obj) {
      return value.equals(obj);
    }
  }

  /**
   * Pairs a parsed source with the handle of the type found in it; both are required to be
   * non-null.
   */
  private static final class SourceLocation {
    final JavaSource source;
    final ElementHandle handle;

    public SourceLocation(JavaSource source, ElementHandle handle) {
      Preconditions.checkNotNull(source);
      Preconditions.checkNotNull(handle);
      this.source = source;
      this.handle = handle;
    }
  }
}
