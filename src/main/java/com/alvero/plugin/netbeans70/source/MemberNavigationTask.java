/*
 * Compilation task that resolves a class and, if a member name was given, the field of that name
 * in it, falling back to the class itself when no such field exists. Any resolved target sets the
 * shared flag true and goes to MemberOpener on the event thread.
 */
package com.alvero.plugin.netbeans70.source;

import java.io.IOException;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.JavaSource;

final class MemberNavigationTask
        implements CancellableTask<CompilationController>
{
  final SourceHandle classHandle;
  final String memberName;
  final com.alvero.util.BooleanResult result;

  MemberNavigationTask(SourceHandle classHandle, String memberName, com.alvero.util.BooleanResult result)
  {
    this.classHandle = classHandle;
    this.memberName = memberName;
    this.result = result;
  }


  public void cancel() {}


  public void navigateToMember(CompilationController ci) throws IOException
  {
    ci.toPhase(JavaSource.Phase.UP_TO_DATE);
    TypeElement clazz = (TypeElement)this.classHandle.typeHandle.resolve(ci);
    Element targetElement = null;
    // A null name means class-only navigation; findField also returns null for a name that matches
    // no field, and both cases fall back to the class.
    if (this.memberName != null)
    {
      targetElement = NavigationService.findField(clazz, this.memberName);
    }
    if (targetElement == null)
    {
      targetElement = clazz;
    }
    com.alvero.ideplugin.IdeLogger.logTagged("to_class", "targetElement = " + targetElement);
    // Null here only when the class itself did not resolve; the flag then stays false.
    if (targetElement == null) return;
    this.result.set(true);
    NavigationService.runOnEventThread(new MemberOpener(this, targetElement));
  }

  public void run(CompilationController controller) throws IOException
  {
    navigateToMember(controller);
  }
}
