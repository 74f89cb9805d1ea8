/*
 * Checks that the files named by the IDE integration configuration exist, returning a user-facing
 * message for the first missing file or null when everything is present. The agent library is
 * checked first, and the launcher executable only if the library exists. Each check reloads the
 * config and asserts that it is present and configured, so the integration must already be set up.
 */
package com.alvero.ide;

import com.alvero.util.Assertions;
import java.io.File;

public final class ProfilerCheck {
    public static String checkInstallation() {
        String problem = checkAgentLibrary();
        if (problem != null) {
            return problem;
        }
        return checkExecutable();
    }

    private static String checkAgentLibrary() {
        IdeIntegrationConfig ideSettings = IdeIntegrationConfig.loadConfig();
        Assertions.requireNonNull(ideSettings);
        Assertions.assertTrue(ideSettings.isConfigured());
        // Uses the same 32/64-bit choice as AgentPathBuilder.create, so the file checked is the
        // one that would be passed to the JVM.
        File agentFile = new File(ideSettings.getAgentLibraryPath(IdeIntegrationConfig.is64BitAgentConfigured()));
        if (!agentFile.exists()) {
            return "\nProfiler agent library not found: " + agentFile.getAbsolutePath() + "\n" + " " + "\n" +
                    "To correct the situation:\n" +
                    "1) Make sure Acme Tracer is properly installed\n" +
                    "2) Launch Acme Tracer\n" +
                    "3) Run \"Tools | Integrate with IDE...\"";
        }
        return null;
    }

    private static String checkExecutable() {
        IdeIntegrationConfig ideSettings = IdeIntegrationConfig.loadConfig();
        Assertions.requireNonNull(ideSettings);
        Assertions.assertTrue(ideSettings.isConfigured());
        String profilerExecutablePath = ideSettings.getLauncherPath();
        Assertions.requireNonNull(profilerExecutablePath);
        if (!new File(profilerExecutablePath).exists()) {
            return "Cannot launch Acme Tracer:\nProfiler executable " + profilerExecutablePath +
                    " not found.\n" + " " + "\n" +
                    "To correct the situation:\n" +
                    "1) Make sure Acme Tracer is properly installed\n" +
                    "2) Manually launch Acme Tracer\n" +
                    "3) Run \"Tools | Integrate with IDE...\"";
        }
        return null;
    }
}
