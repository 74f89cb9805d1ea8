package com.alvero;

import java.io.File;
import java.io.IOException;

/**
 * FileUtils.readLines under the name ProfileServerTask (010) uses.
 */
public final class b_2 {
  public static String[] for_(File file) throws IOException {
    return FileUtils.readLines(file);
  }
}
