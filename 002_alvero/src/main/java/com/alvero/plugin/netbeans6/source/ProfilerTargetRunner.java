package com.alvero.plugin.netbeans6.source;

import com.alvero.ide.IdeListener;

/**
 * All three callbacks only open a source location in the editor; none of them runs anything.
 */
public final class ProfilerTargetRunner implements IdeListener {

  public boolean locateMethod(String file, String className) {
    return SourceOpener.openMember(file, className, null, null);
  }


  public boolean locateMethodByDescriptor(String file, String methodName, String[] paramTypes) {
    return SourceOpener.openMember(file, null, methodName, paramTypes);
  }

  /**
   * Opens the given line in the file. The result is whatever openLine reports.
   */
  public boolean locateLine(String file, int line) {
    return SourceOpener.openLine(file, line);
  }

}
