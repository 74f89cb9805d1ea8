/*
 * Runs on the event thread to open the source file of a resolved element at the line stored in its
 * LineNavigationTask, focus that line and raise the main window.
 */
package com.alvero.plugin.netbeans70.source;

import javax.lang.model.element.Element;

import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.text.Line;
import org.openide.windows.WindowManager;

class LineOpener
        implements Runnable
{
  final Element element;
  final LineNavigationTask task;

  LineOpener(LineNavigationTask task, Element element)
  {
    this.task = task;
    this.element = element;
  }


  public void run()
  {
    try
    {
      JavaSource source = this.task.classHandle.source;
      FileObject fileObject = SourceUtils.getFile(ElementHandle.create(this.element), source.getClasspathInfo());
      DataObject dataObject = DataObject.find(fileObject);
      EditorCookie editorCookie = dataObject.getCookie(EditorCookie.class);
      editorCookie.getLineSet().getOriginal(this.task.line - 1).show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
      WindowManager.getDefault().getMainWindow().toFront();
    }
    catch (Throwable t)
    {
      // Failures are logged under to_line and not rethrown; the caller's result was already set
      // before this ran.
      com.alvero.ideplugin.IdeLogger.logError("to_line", t);
    }
  }
}
