/*
 * Resolves the class held by a SourceHandle inside a compilation pass and, when it resolves, sets
 * the shared flag true and hands the element to LineOpener on the event thread. The flag is set
 * before the editor opens, so it records that the class was found, not that the line was shown.
 */
package com.alvero.plugin.netbeans70.source;

import java.io.IOException;

import javax.lang.model.element.Element;

import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.JavaSource;

final class LineNavigationTask
        implements CancellableTask<CompilationController>
{
  final SourceHandle classHandle;
  final com.alvero.util.BooleanResult result;
  final int line;

  LineNavigationTask(SourceHandle classHandle, com.alvero.util.BooleanResult result, int line)
  {
    this.classHandle = classHandle;
    this.result = result;
    this.line = line;
  }


  public void cancel() {}


  public void navigateToLine(CompilationController ci) throws IOException
  {
    ci.toPhase(JavaSource.Phase.UP_TO_DATE);
    Element targetElement = classHandle.typeHandle.resolve(ci);
    com.alvero.ideplugin.IdeLogger.logTagged("to_line", "targetElement = " + targetElement);
    // A class that no longer resolves returns here, leaving the caller's flag false.
    if (targetElement == null) return;
    this.result.set(true);
    NavigationService.runOnEventThread(new LineOpener(this, targetElement));
  }

  public void run(CompilationController controller) throws IOException
  {
    navigateToLine(controller);
  }
}
