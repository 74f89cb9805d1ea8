/*
 * Event-thread step that opens what MethodNavigationTask resolved, preferring the exact requested
 * line when it falls inside the target. For executables, or for synthetic initializer names using
 * the class as range, it measures the target's source offsets with ElementPositionTask, turns them
 * into line numbers and jumps to the line. Otherwise, when the line is outside that range or any
 * step fails, it opens the element through ElementOpen.
 */
package com.alvero.plugin.netbeans70.source;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.swing.text.StyledDocument;

import org.netbeans.api.java.source.ClasspathInfo;
import org.netbeans.api.java.source.ElementHandle;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.SourceUtils;
import org.netbeans.api.java.source.ui.ElementOpen;
import org.openide.cookies.EditorCookie;
import org.openide.loaders.DataObject;
import org.openide.text.Line;
import org.openide.text.NbDocument;
import org.openide.windows.WindowManager;

class MethodOpener
        implements Runnable
{
  final Element element;
  final TypeElement classElement;
  final MethodNavigationTask task;

  MethodOpener(MethodNavigationTask task, Element element, TypeElement classElement)
  {
    this.task = task;
    this.element = element;
    this.classElement = classElement;
  }


  public void run()
  {
    try
    {
      JavaSource source = this.task.classHandle.source;
      ElementHandle handle = ElementHandle.create(this.element);
      ClasspathInfo info = source.getClasspathInfo();
      boolean methodOrConstructor = this.element instanceof ExecutableElement;
      boolean initializer = com.alvero.ideplugin.ClassNameUtils.isSyntheticName(this.task.methodName);
      // Line navigation needs a positive line; a line of 0 or less goes straight to ElementOpen.
      if (((methodOrConstructor) || (initializer)) && (this.task.line > 0))
      {
        try
        {
          // Initializer names have no element of their own, so the enclosing class's span serves
          // as the bounds.
          ElementHandle targetHandle = initializer ? ElementHandle.create(this.classElement) : handle;
          DataObject dataObject = DataObject.find(SourceUtils.getFile(targetHandle, info));
          EditorCookie editorCookie = dataObject.getCookie(EditorCookie.class);
          StyledDocument document = editorCookie.openDocument();

          // Open the requested line only if it lies within the target element's bounds.
          ElementPositionTask posTask = new ElementPositionTask(targetHandle);
          source.runUserActionTask(posTask, true);
          int startOffset = posTask.startOffset;
          int endOffset = posTask.endOffset;
          int startLine = NbDocument.findLineNumber(document, startOffset);
          com.alvero.ideplugin.IdeLogger.logTagged("to_method", "startLine = " + startLine);
          int endLine = NbDocument.findLineNumber(document, endOffset);
          com.alvero.ideplugin.IdeLogger.logTagged("to_method", "endLine = " + endLine);
          int lineStart = this.task.line - 1;
          boolean goodLine = (startLine <= lineStart) && (lineStart <= endLine);
          if (goodLine)
          {
            com.alvero.ideplugin.IdeLogger.logTagged("to_method", "will open line");
            editorCookie.getLineSet().getOriginal(lineStart).show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
            WindowManager.getDefault().getMainWindow().toFront();
            // Returning here skips the ElementOpen fallback below.
            return;
          } 
        }
        catch (Throwable t)
        {
          // Errors in line navigation are logged and fall through to opening the element itself.
          com.alvero.ideplugin.IdeLogger.logError("to_method", t);
        }

      }
      ElementOpen.open(info, handle);
      WindowManager.getDefault().getMainWindow().toFront();
    }
    catch (Throwable t)
    {
      com.alvero.ideplugin.IdeLogger.logError("to_method", t);
    }
  }
}
