package com.alvero.b;

import com.alvero.launcher.AgentPathBuilder;

/**
 * AgentPathBuilder.create under the name ProfileServerTask (010) uses. The kind a is for a command
 * line (ESCAPED: spaces in the library path escaped), if_ for the quoted options a start script is
 * given (PLAIN).
 */
public final class b {
  public enum a { a, if_ }

  public static String a(com.alvero.b.a options, String sessionName, a kind) {
    options.settings.additionalOptions = options.if_;
    return AgentPathBuilder.create(options.settings, sessionName,
        kind == a.a ? AgentPathBuilder.PathKind.ESCAPED : AgentPathBuilder.PathKind.PLAIN);
  }
}
