package com.alvero.launcher;

/**
 * What PluginServer asks of the IDE: open the class member, method or line the profiler UI names.
 * Each answer says whether it was found.
 */
public interface PluginHandler {
  /**
   * fieldName comes straight from the request and may be null.
   */
  boolean openMember(String className, String fieldName);

  /**
   * PluginServer always passes a non-null array, which is empty when there are no parameters.
   */
  boolean openMethod(String className, String methodName, String[] parList);

  boolean openLine(String className, int lineNumber);
}
