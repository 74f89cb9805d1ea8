package com.alvero.plugin.netbeans65.actions;

import com.alvero.ide.EditorNavigator;

/**
 * Forwards each navigation request to SourceNavigator. A false result means nothing was opened.
 */
public final class SourceOpener implements EditorNavigator {
  public boolean openField(String className, String fieldName) {
    return SourceNavigator.openElement(className, fieldName, null, null);
  }

  public boolean openMethod(String className, String methodName, String[] paramTypes) {
    return SourceNavigator.openElement(className, null, methodName, paramTypes);
  }

  public boolean openLine(String className, int lineNo) {
    return SourceNavigator.openLine(className, lineNo);
  }
}
