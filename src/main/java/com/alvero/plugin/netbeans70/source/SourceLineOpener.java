/*
 * Event-thread step that opens a source file found by path at a given line, focuses it and raises
 * the main window.
 */
package com.alvero.plugin.netbeans70.source;

import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.text.Line;
import org.openide.windows.WindowManager;

final class SourceLineOpener
        implements Runnable
{
  final FileObject file;
  final int line;

  SourceLineOpener(FileObject file, int line)
  {
    this.file = file;
    this.line = line;
  }


  public void run()
  {
    try
    {
      DataObject dataObject = DataObject.find(this.file);
      EditorCookie editorCookie = dataObject.getCookie(EditorCookie.class);
      editorCookie.getLineSet().getOriginal(this.line > 0 ? this.line - 1 : 0).show(Line.ShowOpenType.OPEN, Line.ShowVisibilityType.FOCUS);
      WindowManager.getDefault().getMainWindow().toFront();
    }
    catch (Throwable t)
    {
      com.alvero.ideplugin.IdeLogger.logError("to_source", t);
    }
  }
}
