/*
 * Answers the IDE listener's requests to show a field, a method or a source line by passing them
 * to SourceNavigator, returning whether anything was found and opened.
 */
package com.alvero.plugin.netbeans65.actions;

import com.alvero.ide.IdeListener;

public final class SourceOpener implements IdeListener {
  public boolean locateField(String className, String fieldName) {
    return SourceNavigator.openElement(className, fieldName, null, null);
  }

  public boolean locateMethod(String className, String methodName, String[] paramTypes) {
    return SourceNavigator.openElement(className, null, methodName, paramTypes);
  }

  public boolean locateLine(String className, int lineNo) {
    return SourceNavigator.openLine(className, lineNo);
  }
}
