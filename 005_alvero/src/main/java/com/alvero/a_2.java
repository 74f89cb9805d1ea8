package com.alvero;

/**
 * ProfilerEnv's platform flag under the name ProfileServerTask (010) uses: aC is true on Windows.
 */
public final class a_2 {
  public static final boolean aC = ProfilerEnv.isWindows;
}
