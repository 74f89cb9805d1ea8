package com.alvero.plugin.netbeans6.source;

import com.alvero.ide.IdeCallback;

/**
 * All three callbacks only open a source location in the editor; none of them runs anything.
 */
public final class ProfilerTargetRunner implements IdeCallback {

  public boolean runTarget(String file, String className) {
    return SourceOpener.openMember(file, className, null, null);
  }


  public boolean runTargetWithArgs(String file, String methodName, String[] paramTypes) {
    return SourceOpener.openMember(file, null, methodName, paramTypes);
  }

  /**
   * Opens the given line in the file. The result is whatever openLine reports.
   */
  public boolean runTargetWithFlag(String file, int line) {
    return SourceOpener.openLine(file, line);
  }

}
