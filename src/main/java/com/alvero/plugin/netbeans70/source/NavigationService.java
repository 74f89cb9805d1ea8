/*
 * Turns a class name plus a field, method or line into an open editor location. Each public open
 * method finds the class's source through getClasspathInfos and findClassHandle, then runs a
 * navigation task in a user-action compilation pass with a fresh BooleanResult; the task resolves
 * elements, sets the flag and queues an opener through runOnEventThread, and the method returns
 * that flag. openSourceLine instead locates a file by package path and opens it directly.
 * findMethod and findField are the element lookups the tasks share.
 */
package com.alvero.plugin.netbeans70.source;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;

import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.java.queries.SourceForBinaryQuery;
import org.netbeans.api.java.source.ClassIndex;
import org.netbeans.api.java.source.ClasspathInfo;
import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;

public final class NavigationService
{
  /**
   * Empty class path reused for every path kind a ClasspathInfo built here leaves unused.
   */
  private static final ClassPath classPath = ClassPathSupport.createClassPath(new FileObject[0]);


  /**
   * Returns true when the class resolved during the pass, and false when no source was found, the
   * class did not resolve or the task failed first; the line itself is opened later by LineOpener.
   */
  public static boolean openLine(String className, int line)
  {
    String tag = "to_line";
    com.alvero.ideplugin.IdeLogger.logTagged(tag, "className = " + className + " lineNumber = " + line);
    SourceHandle classHandle = findClassHandle(className);
    if (classHandle == null)
    {
      com.alvero.ideplugin.IdeLogger.logTagged(tag, "classHandle == null");
      return false;
    }
    com.alvero.util.BooleanResult result = new com.alvero.util.BooleanResult();
    try
    {
      classHandle.source.runUserActionTask(new LineNavigationTask(classHandle, result, line), false);
    }
    catch (Exception ignore) {}
    return result.get();
  }


  /**
   * A null field name opens the class itself; the return value means the same as for openLine.
   */
  public static boolean openField(String className, String fieldName)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String tag = "to_class";
    com.alvero.ideplugin.IdeLogger.logTagged(tag, "className = " + className + " fieldName = " + fieldName);
    SourceHandle classHandle = findClassHandle(className);
    if (classHandle == null)
    {
      com.alvero.ideplugin.IdeLogger.logTagged(tag, "classHandle == null");
      return false;
    }
    com.alvero.util.BooleanResult result = new com.alvero.util.BooleanResult();
    try
    {
      classHandle.source.runUserActionTask(new MemberNavigationTask(classHandle, fieldName, result), false);
    }
    catch (Exception ignore) {}
    return result.get();
  }


  public static boolean openMethod(String className, String methodName, String[] parameterTypes, String sourceFileName, int line)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methodName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (parameterTypes == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    String tag = "to_method";
    com.alvero.ideplugin.IdeLogger.logTagged(tag, "className = " + className + " methodName = " + methodName + " sourceFileName = " + sourceFileName + " line = " + line);
    // Source names that ClassNameUtils does not take for Java files, or synthetic method names
    // when a source name is known, bypass element lookup and open the named file by package path.
    if ((sourceFileName != null) && (
      (!com.alvero.ideplugin.ClassNameUtils.isJavaFileName(sourceFileName)) || (com.alvero.ideplugin.ClassNameUtils.isSyntheticName(methodName))))
    {
      return openSourceLine(className, sourceFileName, line);
    }

    SourceHandle classHandle = findClassHandle(className);
    if (classHandle == null)
    {
      com.alvero.ideplugin.IdeLogger.logTagged(tag, "classHandle == null");
      return false;
    }
    com.alvero.util.BooleanResult result = new com.alvero.util.BooleanResult();
    try
    {
      classHandle.source.runUserActionTask(new MethodNavigationTask(classHandle, methodName, parameterTypes, result, line), false);
    }
    catch (Exception ignore) {}
    return result.get();
  }


  /**
   * On the event thread the runnable runs inline and has finished when this returns; from any
   * other thread it is queued and runs later.
   */
  static void runOnEventThread(Runnable runnable)
  {
    if (EventQueue.isDispatchThread()) runnable.run(); else
      EventQueue.invokeLater(runnable);
  }


  /**
   * Searches constructors only when the name is <init>, otherwise the declared methods. The first
   * element, in the order getEnclosedElements yields them, whose name and parameter types both
   * match is returned, and null means none did. clazz must not be null.
   */
  static ExecutableElement findMethod(TypeElement clazz, String methodName, String[] paramTypes)
  {
    List methodList;
    if ("<init>".equals(methodName))
    {
      methodList = ElementFilter.constructorsIn(clazz.getEnclosedElements());
    }
    else
    {
      methodList = ElementFilter.methodsIn(clazz.getEnclosedElements());
    }

    com.alvero.ideplugin.SignatureMatcher<Object> matcher = new ParameterTypeNamer();
    Iterator iterator = methodList.iterator();
    while (iterator.hasNext())
    {
      ExecutableElement method = (ExecutableElement)iterator.next();
      if ((matchesMethodName(methodName, method)) && (matcher.matchesSignatures(paramTypes, method.getParameters().toArray(new VariableElement[0]), null)))
      {
        return method;
      }
    } 
    return null;
  }


  /**
   * Returns the first declared field whose simple name equals fieldName, or null when either
   * argument is null or nothing matches; inherited fields are not searched.
   */
  static VariableElement findField(TypeElement clazz, String fieldName)
  {
    if ((clazz == null) || (fieldName == null)) return null;
    Iterator iterator = ElementFilter.fieldsIn(clazz.getEnclosedElements()).iterator();
    while (iterator.hasNext())
    {
      VariableElement variableElement = (VariableElement)iterator.next();
      if (variableElement.getSimpleName().contentEquals(fieldName))
      {
        return variableElement;
      }
    } 
    return null;
  }


  /**
   * Methods match on simple name; constructors and instance initializers both match <init>, static
   * initializers match <clinit>, and any other kind never matches.
   */
  private static boolean matchesMethodName(String name, ExecutableElement method)
  {
    switch (method.getKind())
    {
      case METHOD:
        return method.getSimpleName().contentEquals(name);
      case INSTANCE_INIT:
      case CONSTRUCTOR:
        return "<init>".equals(name);
      case STATIC_INIT:
        return "<clinit>".equals(name);
    }
    return false;
  }


  /**
   * With an object, the no-argument method is looked up on its runtime class and called on it;
   * with a null object it is looked up on clazz and invoked with a null receiver, as static
   * methods need. Only methods declared directly on that class are found, and reflection failures
   * propagate.
   */
  private static Object invokeMethodByName(Class<?> clazz, Object object, String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    java.lang.reflect.Method method;
    if (object != null)
    {
      method = object.getClass().getDeclaredMethod(name, new Class[0]);
    }
    else
    {
      if (clazz == null) com.alvero.util.Preconditions.fail();
      method = clazz.getDeclaredMethod(name, new Class[0]);
    }
    method.setAccessible(true);
    return method.invoke(object, new Object[0]);
  }


  // Collects the source, library and binary roots known to the IDE's path registry.
  private static Hashtable<ClasspathInfo, ClassIndex.SearchScope> getClasspathInfos()
  {
    // Keys are single-root ClasspathInfos, values the index scope each is searched with. The
    // registry is reached by reflection, so any failure ends collection and returns the entries
    // gathered so far.
    Hashtable result = new Hashtable();
    try
    {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

      Class registryClass = classLoader.loadClass("org.netbeans.modules.parsing.impl.indexing.PathRegistry");

      Object registry = invokeMethodByName(registryClass, null, "getDefault");

      Collection sources = (Collection)invokeMethodByName(null, registry, "getSources");
      Iterator sourceIterator = sources.iterator();
      while (sourceIterator.hasNext())
      {
        URL sourceURL = (URL)sourceIterator.next();
        // Source and library roots take the source-path position of ClasspathInfo.create and are
        // searched as SOURCE.
        result.put(ClasspathInfo.create(classPath, classPath, ClassPathSupport.createClassPath(new URL[] { sourceURL })), ClassIndex.SearchScope.SOURCE);
      }

      Collection libURLs = (Collection)invokeMethodByName(null, registry, "getLibraries");
      Iterator libIterator = libURLs.iterator();
      while (libIterator.hasNext())
      {
        URL libURL = (URL)libIterator.next();
        result.put(ClasspathInfo.create(classPath, classPath, ClassPathSupport.createClassPath(new URL[] { libURL })), ClassIndex.SearchScope.SOURCE);
      }

      Class binaryElementOpen = classLoader.loadClass("org.netbeans.modules.java.BinaryElementOpen");

      // Binary roots without attached sources are only usable when binary elements can be opened.
      boolean useBinSources = Lookup.getDefault().lookup(binaryElementOpen) != null;
      Collection binURLs = (Collection)invokeMethodByName(null, registry, "getBinaryLibraries");
      Iterator binIterator = binURLs.iterator();
      while (binIterator.hasNext())
      {
        URL binURL = (URL)binIterator.next();
        // Roots with attached sources are kept either way; kept roots take the boot-path position
        // and are searched as DEPENDENCIES.
        if ((!useBinSources) && (SourceForBinaryQuery.findSourceRoots(binURL).getRoots().length == 0)) continue;
        result.put(ClasspathInfo.create(ClassPathSupport.createClassPath(new URL[] { binURL }), classPath, classPath), ClassIndex.SearchScope.DEPENDENCIES);
      }
    }
    catch (Exception ignored) {}
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }


  private static SourceHandle findClassHandle(String className)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    Hashtable infos = getClasspathInfos();
    // The simple name follows the last $ when there is one, otherwise the last dot:
    // a.b.Outer$Inner gives Inner, a.b.Foo gives Foo, and Foo with no dot gives Foo since -1 + 1
    // is 0.
    String simpleName = className.substring(className.lastIndexOf(className.lastIndexOf('$') == -1 ? '.' : '$') + 1);
    Iterator entryIterator = infos.entrySet().iterator();
    while (entryIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)entryIterator.next();
      ClasspathInfo info = (ClasspathInfo)entry.getKey();

      // Each root is searched only in the scope stored with it; Hashtable iteration order is
      // undefined, so when several roots declare the class, which one wins is not fixed.
      Iterator iterator = info.getClassIndex().getDeclaredTypes(simpleName, ClassIndex.NameKind.SIMPLE_NAME, EnumSet.of((Enum)entry.getValue())).iterator();
      while (iterator.hasNext())
      {
        ElementHandle handle = (ElementHandle)iterator.next();
        // Simple-name hits in other packages or outer classes are skipped by comparing the full
        // binary name.
        if (!className.equals(handle.getBinaryName()))
          continue;
        FileObject fileObject = SourceUtils.getFile(handle, info);
        if (fileObject != null)
        {
          JavaSource source = JavaSource.forFileObject(fileObject);
          if (source != null) return new SourceHandle(source, handle);
        } 
        // The first exact match ends the search in this root whether or not it produced a source,
        // and the next root is tried.
        break;
      } 
    } 
    return null;
  }


  /**
   * Opens sourceFileName from the class's package directory on the first collected root holding
   * it; true means the opener ran or was queued, false that no root holds the file.
   */
  public static boolean openSourceLine(String className, String sourceFileName, int line)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (sourceFileName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    String tag = "to_source";
    com.alvero.ideplugin.IdeLogger.logTagged(tag, "className = " + className + " sourceName = " + sourceFileName + " lineNumber = " + line);
    int slashIdx = className.lastIndexOf('.');
    // Example: a.b.Foo with Foo.java gives prefix a.b. and sourcePath a/b/Foo.java; a class with
    // no dot gives just the file name.
    String packageName = slashIdx > 0 ? className.substring(0, slashIdx + 1) : "";
    String sourcePath = packageName.replace('.', '/') + sourceFileName;
    com.alvero.ideplugin.IdeLogger.logTagged(tag, "sourcePath = " + sourcePath);
    Hashtable infos = getClasspathInfos();
    FileObject sourceFile = null;
    Iterator infoIterator = infos.keySet().iterator();
    while (infoIterator.hasNext())
    {
      ClasspathInfo info = (ClasspathInfo)infoIterator.next();
      // Binary entries carry the empty class path as source path, so only source and library roots
      // can supply the file.
      ClassPath sourceClassPath = info.getClassPath(ClasspathInfo.PathKind.SOURCE);
      FileObject candidate = sourceClassPath.findResource(sourcePath);
      if (candidate == null)
        continue;
      sourceFile = candidate;
      break;
    }
    if (sourceFile == null)
    {
      com.alvero.ideplugin.IdeLogger.logTagged(tag, "sourceFile == null");
      return false;
    }
    try
    {
      runOnEventThread(new SourceLineOpener(sourceFile, line));
      return true;
    }
    catch (Throwable t)
    {
      com.alvero.ideplugin.IdeLogger.logError(tag, t);
    }
    return false;
  }

}
