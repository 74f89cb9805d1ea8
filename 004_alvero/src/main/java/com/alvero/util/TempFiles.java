package com.alvero.util;

import com.alvero.Platform;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Utilities for working with temporary files.
 */
public final class TempFiles {
  public static final String IDE_DIR = ".yjp_ide";
  public static final String UI_DIR = ".yjp_20071015_ui";
  private static File cachedDir;

  /**
   * @return null if the file could not be created
   */
  public static File createTempFile(String name, int sessionId) {
    // Returns null instead of throwing when the file cannot be created.
    Preconditions.checkNotNull(name);
    try {
      Preconditions.checkNotNull(name);
      // The session id is appended to the name, so "snap" and 12 give "snap12".
      File result = new File(getTempDir(), name + sessionId);
      // The result of createNewFile is not checked, so an existing file of that name is returned
      // as is.
      result.createNewFile();
      result.deleteOnExit();

      return result;
    } catch (Exception e) {
      // ignore
    }
    return null;
  }

  /**
   * Files from the temp directory come first, then the Windows directory. A directory that cannot
   * be listed adds nothing.
   */
  public static File[] findFiles(final String prefix) {
    ArrayList files = new ArrayList();
    collectFiles(getTempDir(), prefix, files);

    if (Platform.isWindows) {
      collectFiles(new File("c:\\windows\\temp\\.yjp"), prefix, files);
    }

    return (File[])files.toArray(new File[files.size()]);
  }

  private static void collectFiles(File dir, final String prefix, ArrayList out) {
    File[] files = dir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isFile() && pathname.getName().startsWith(prefix);
      }
    });

    // listFiles returns null when the directory is missing or cannot be read.
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if (f.isFile()) out.add(f);
    }
  }

  /**
   * The first result is cached for the life of the process, so later changes to /tmp are not seen.
   */
  private static File getTempDir() {
    if (cachedDir != null) return cachedDir;

    File dir = null;

    // outside Windows prefer /tmp when it is writable
    if (!Platform.isWindows) {
      File slash_tmp = new File("/tmp");
      if (slash_tmp.isDirectory() && slash_tmp.canWrite()) {
        dir = slash_tmp;
      }
    }
    if (dir == null) dir = Platform.tempDir;

    cachedDir = dir;
    return dir;
  }
}
