/*
 * Answers the launcher's requests to show a field, a method or a source line by passing them to
 * SourceNavigator with the unused arguments null, returning whether something was opened.
 */
package com.alvero.plugin.netbeans68.editor;

import com.alvero.launcher.PluginHandler;

public final class EditorOpener implements PluginHandler {
  public boolean openMember(String className, String fieldName) {
    return SourceNavigator.openElement(className, fieldName, null, null);
  }

  public boolean openMethod(String className, String methodName, String[] parList) {
    return SourceNavigator.openElement(className, null, methodName, parList);
  }

  public boolean openLine(String className, int lineNumber) {
    return SourceNavigator.openLine(className, lineNumber);
  }
}
