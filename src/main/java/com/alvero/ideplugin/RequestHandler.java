/*
 * Callbacks that PluginServer calls to answer incoming queries: class, method and source-line
 * matches, and the source path for a class.
 */
package com.alvero.ideplugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RequestHandler {

	/**
	 * PluginServer passes a null classLoaderName when it retries with an enclosing class.
	 */
	boolean matchesClass(@NotNull final String className, @Nullable final String classLoaderName);

	boolean matchesMethod(@NotNull final String className,
                          @NotNull final String methodName,
                          @NotNull final String[] paramTypes,
                          @Nullable final String returnType,
                          final int lineNumber);

	boolean matchesLine(@NotNull final String className, final int lineNumber);

    @Nullable
	String lookupSource(@NotNull final String className);
}
