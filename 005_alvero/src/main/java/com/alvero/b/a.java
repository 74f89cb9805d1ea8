package com.alvero.b;

import com.alvero.launcher.AgentSettings;

/**
 * The agent settings (launcher.AgentSettings, read from their stored text) under the name
 * ProfileServerTask (010) uses; if_ is their additional options, which the task may extend before
 * b.a builds the agent path.
 */
public final class a {
  final AgentSettings settings;
  public String if_;

  public a(String text) {
    settings = new AgentSettings(text);
    if_ = settings.additionalOptions;
  }
}
