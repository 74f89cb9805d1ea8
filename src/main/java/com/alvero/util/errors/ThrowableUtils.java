/*
 * Renders a throwable's full stack trace, causes included, into one string by printing it through
 * a PrintWriter that writes into a StringWriter.
 */
package com.alvero.util.errors;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;

public final class ThrowableUtils {

    @NotNull
    public static String getStackTraceText(@NotNull Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
