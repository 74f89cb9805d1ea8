package com.alvero.plugin.netbeans69.source;

import com.alvero.ide.IdeListener;

/**
 * Answers the profiler UI's navigation queries by opening the place in the editor.
 */
public final class ProfilerHook implements IdeListener {

  /**
   * No method name is passed, so an unmatched field falls back to opening the class.
   */
  public boolean locateField(String className, String fieldName) {
    return SourceOpener.openElement(className, fieldName, null, null);
  }

  public boolean locateMethod(String className, String methodName, String[] paramTypes) {
    return SourceOpener.openElement(className, null, methodName, paramTypes);
  }

  /**
   * lineNumber is 1-based, because openLine subtracts one before looking the line up.
   */
  public boolean locateLine(String className, int lineNumber) {
    return SourceOpener.openLine(className, lineNumber);
  }
}
