/*
 * Writes timestamped log lines. Each line carries a fixed product tag and the class that called
 * the logger. The tagged, error and throwable variants all format their text and funnel it into
 * logMessage. When printToConsole is set, the line goes to standard output; otherwise it is
 * appended to ide-plugin.log in a log directory under ProfilerEnv.dataDir.
 */
package com.alvero.ideplugin;

import com.alvero.ProfilerEnv;
import com.alvero.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class IdeLogger {
  public static boolean printToConsole;

  public static void logTagged(@NotNull String tag, @NotNull String message) {
    logMessage("[" + tag + "]: " + message);
  }

  public static void logError(@NotNull String tag, @NotNull Throwable t) {
    logTagged(tag, com.alvero.util.errors.ThrowableUtils.getStackTraceText(t));
  }

  public static void logMessage(@NotNull String message) {
    String line = (new Date()) + " [" + "Acme Perf Studio 2024.3-b152" + "] " + getCallerClassName() + ": " + message + "\n";
    if (printToConsole) {
      System.out.println(line);
    } else {
      File dir = new File(ProfilerEnv.dataDir, "log");
      FileUtils.ensureDirectory(dir);

      try {
        File logFile = new File(dir, "ide-plugin.log");
        // A failed write is dropped silently, so logging never throws to its caller.
        FileUtils.appendFile(logFile, line, 10);
      } catch (IOException e) {
      }

    }
  }

  public static void logThrowable(@NotNull Throwable t) {
    logMessage(com.alvero.util.errors.ThrowableUtils.getStackTraceText(t));
  }

  // First stack frame whose class differs from the logger itself
  private static String getCallerClassName() {
    // Frame 0 is this method, so curClassName is the logger class itself.
    StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
    String curClassName = stackTraceElements[0].getClassName();
    StackTraceElement[] elements = stackTraceElements;
    int count = stackTraceElements.length;

    for(int i = 0; i < count; ++i) {
      StackTraceElement element = elements[i];
      String className = element.getClassName();
      // The first frame from another class is the code that called one of the public log methods,
      // however many logger frames sit between them. If every frame is the logger's, "" is
      // returned.
      if (!curClassName.equals(className)) {
        return className;
      }
    }

    return "";
  }
}
