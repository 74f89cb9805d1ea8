/*
 * Adapts IdeListener's three navigation queries to SourceOpener. A field or method query goes to
 * openMember with the other member's arguments null, and a line query goes to openLine.
 */
package com.alvero.plugin.netbeans6.source;

import com.alvero.ide.IdeListener;

public final class SourceLocator implements IdeListener {

  public boolean locateField(String className, String fieldName) {
    return SourceOpener.openMember(className, fieldName, null, null);
  }


  public boolean locateMethod(String className, String methodName, String[] paramTypes) {
    return SourceOpener.openMember(className, null, methodName, paramTypes);
  }

  public boolean locateLine(String className, int lineNumber) {
    return SourceOpener.openLine(className, lineNumber);
  }

}
