package com.alvero.plugin.netbeans69.a;

import com.alvero.ideplugin.RequestHandler;
import com.alvero.plugin.netbeans69.source.SourceOpener;

/**
 * Answers the profiler UI's navigation queries by opening the place in the editor.
 */
public final class ProfilerHook implements RequestHandler {

  public boolean matchesClass(String className, String fieldName) {
    return SourceOpener.openElement(className, fieldName, null, null);
  }

  public boolean matchesMethod(String className, String methodName, String[] paramTypes, String returnType, int lineNumber) {
    return SourceOpener.openElement(className, null, methodName, paramTypes);
  }

  public boolean matchesLine(String className, int lineNumber) {
    return SourceOpener.openLine(className, lineNumber);
  }

  public String lookupSource(String className) {
    return null;
  }
}
