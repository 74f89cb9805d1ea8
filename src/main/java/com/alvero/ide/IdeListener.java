package com.alvero.ide;

/**
 * What the plugin server asks the IDE for each profiler UI query; true when the place was found.
 */
public interface IdeListener {
    /**
     * fieldName is passed as read from the request and may be null.
     */
    boolean locateField(String className, String fieldName);

    boolean locateMethod(String className, String methodName, String[] parameterTypes);

    boolean locateLine(String className, int lineNumber);
}
