/*
 * Compilation task that resolves a class, then the method or constructor matching the requested
 * name and parameter types, falling back to the class when nothing matches. A resolved target sets
 * the shared flag true and goes, with the class, to MethodOpener on the event thread, which
 * decides whether the requested line can be opened.
 */
package com.alvero.plugin.netbeans70.source;

import java.io.IOException;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.JavaSource;

final class MethodNavigationTask
        implements CancellableTask<CompilationController>
{
  final SourceHandle classHandle;
  final String methodName;
  final String[] paramTypes;
  final com.alvero.util.BooleanResult result;
  final int line;

  MethodNavigationTask(SourceHandle classHandle, String methodName, String[] paramTypes, com.alvero.util.BooleanResult result, int line)
  {
    this.classHandle = classHandle;
    this.methodName = methodName;
    this.paramTypes = paramTypes;
    this.result = result;
    this.line = line;
  }


  public void cancel() {}


  public void navigateToMethod(CompilationController ci) throws IOException
  {
    ci.toPhase(JavaSource.Phase.UP_TO_DATE);
    TypeElement clazz = (TypeElement)this.classHandle.typeHandle.resolve(ci);
    Element targetElement = null;
    // An empty method name skips the search and navigates to the class; a null name is already
    // rejected by openMethod.
    if (!this.methodName.isEmpty())
    {
      if (clazz != null)
      {
        targetElement = NavigationService.findMethod(clazz, this.methodName, this.paramTypes);
      }
    }
    // Covers both an empty name and a search that found no method with matching name and parameter
    // types.
    if (targetElement == null)
    {
      targetElement = clazz;
    }
    com.alvero.ideplugin.IdeLogger.logTagged("to_method", "targetElement = " + targetElement);
    if (targetElement == null) return;
    this.result.set(true);
    // The class goes along so MethodOpener can use its span as the range for initializer names.
    NavigationService.runOnEventThread(new MethodOpener(this, targetElement, clazz));
  }

  public void run(CompilationController controller) throws IOException
  {
    navigateToMethod(controller);
  }
}
