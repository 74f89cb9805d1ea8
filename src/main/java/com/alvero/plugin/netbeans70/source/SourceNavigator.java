/*
 * Answers the plugin's navigation requests by delegating to NavigationService: class and field
 * requests go to openField, method requests to openMethod and line requests to openLine, each
 * returning whether the target class or element was found.
 */
package com.alvero.plugin.netbeans70.source;

public final class SourceNavigator implements com.alvero.ideplugin.RequestHandler
{
  @Override
  public boolean matchesClass(String className, String fieldName)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // A null field name is allowed and opens the class itself.
    return NavigationService.openField(className, fieldName);
  }


  @Override
  public boolean matchesMethod(String className, String methodName, String[] parameterTypes, String sourceFileName, int lineNumber)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (methodName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (parameterTypes == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    return NavigationService.openMethod(className, methodName, parameterTypes, sourceFileName, lineNumber);
  }


  @Override
  public boolean matchesLine(String className, int lineNumber)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return NavigationService.openLine(className, lineNumber);
  }


  @Override
  public String lookupSource(String className)
  {
    if (className == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Every non-null class name yields null; no source lookup happens here.
    return null;
  }
}
