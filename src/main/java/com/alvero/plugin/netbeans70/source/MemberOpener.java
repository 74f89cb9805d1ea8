/*
 * Event-thread step that opens a resolved class or field in the editor through ElementOpen, using
 * the task's classpath info, then raises the main window.
 */
package com.alvero.plugin.netbeans70.source;

import javax.lang.model.element.Element;

import org.netbeans.api.java.source.ui.ElementOpen;
import org.openide.windows.WindowManager;

class MemberOpener
        implements Runnable
{
  final Element element;
  final MemberNavigationTask task;

  MemberOpener(MemberNavigationTask task, Element element)
  {
    this.task = task;
    this.element = element;
  }


  public void run()
  {
    ElementOpen.open(this.task.classHandle.source.getClasspathInfo(), this.element);
    WindowManager.getDefault().getMainWindow().toFront();
  }
}
