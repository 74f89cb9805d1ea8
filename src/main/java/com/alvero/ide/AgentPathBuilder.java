/*
 * Builds the JVM "-agentpath:" argument that loads the profiler agent library with a
 * comma-separated option string. create loads the IDE integration config to get the launcher path
 * and the agent library path, and takes the listening port from PluginServer. It passes these,
 * with the caller's options, to a private builder. buildAgentPath then joins the library path and
 * the output of buildOptions with "=". Path-like option values go through quote, which emits only
 * the prefix letters and hex digits, so commas, spaces or equals signs in a path cannot split the
 * option list.
 */
package com.alvero.ide;

import com.alvero.ProfilerEnv;
import com.alvero.agent.AgentOptions;
import com.alvero.util.Assertions;
import com.alvero.util.Strings;

public final class AgentPathBuilder {
    private final AgentOptions options;
    private final String sessionName;
    private final String profilerUiPath;
    private final String agentPath;
    private final int idePort;

    /**
     * profilerUiPath may be null, and then it is left out of the options; idePort is stored as
     * given, which is -1 if PluginServer never bound a socket.
     */
    private AgentPathBuilder(AgentOptions options,
                             String sessionName, String profilerUiPath, String agentPath, int idePort) {
        Assertions.requireNonNull(sessionName);
        Assertions.requireNonNull(options);
        Assertions.requireNonNull(agentPath);
        this.options = options;
        this.sessionName = sessionName;
        this.profilerUiPath = profilerUiPath;
        this.agentPath = agentPath;
        this.idePort = idePort;
    }

    /**
     * With escapedPath on a non-Windows system, each space becomes backslash-space so a shell
     * keeps the path as one word, e.g. "/opt/my tools/lib.so" becomes "/opt/my\ tools/lib.so";
     * plainPath and Windows leave the path untouched.
     */
    private String buildAgentPath(LaunchMode launchMode) {
        Assertions.requireNonNull(launchMode);
        String agentPath = this.agentPath;
        if ((launchMode == LaunchMode.escapedPath) && !ProfilerEnv.isWindows) {
            agentPath = Strings.replaceAll(agentPath, " ", "\\ ");
        }
        return "-agentpath:" + agentPath + "=" + buildOptions();
    }

    private static void appendOption(StringBuffer b, String option) {
        // A comma is added only between options and never before the first one, e.g. "sampling"
        // then "monitors" gives "sampling,monitors".
        if (b.length() != 0) {
            b.append(',');
        }
        b.append(option);
    }

    private String buildOptions() {
        final StringBuffer b = new StringBuffer(128);
        // Options appear in a fixed order: bit 2 adds the allocation settings, bit 4 adds either
        // tracing with a filters file (when bit 8 is also set) or sampling, plus the wall-time
        // spec and, unless bit 0x20 is set, noj2ee; bit 0x80 adds monitors.
        if ((options.flags & 2L) != 0L) {
            if (options.allocationOptions.recordEachEnabled) {
                appendOption(b, "alloceach=" + options.allocationOptions.recordEach);
            }
            if (options.allocationOptions.sizeLimitEnabled) {
                appendOption(b, "allocsizelimit=" + options.allocationOptions.sizeLimit);
            }
        }
        if ((options.flags & 4L) != 0L) {
            if ((options.flags & 8L) != 0L) {
                appendOption(b, "tracing");
                appendOption(b, "filters=" + quote(ProfilerEnv.filtersFile.getAbsolutePath()));
            } else {
                appendOption(b, "sampling");
            }
            appendOption(b, "walltimespec=" + quote(ProfilerEnv.wallTimeFile.getAbsolutePath()));
            if ((options.flags & 0x20L) == 0L) {
                appendOption(b, "noj2ee");
            }
        }
        if ((options.flags & 0x80L) != 0L) {
            appendOption(b, "monitors");
        }
        if ((options.snapshotsDir != null) && (options.snapshotsDir.length() > 0)) {
            appendOption(b, "dir=" + quote(options.snapshotsDir));
        }
        // additionalOptions is appended verbatim and unquoted, so it may hold several
        // comma-separated options of its own; it must not be null.
        if (options.additionalOptions.length() > 0) {
            appendOption(b, options.additionalOptions);
        }
        // sessionname is always present, so the option string is never empty.
        appendOption(b, "sessionname=" + quote(sessionName));
        // profileruipath and ideport are emitted together or not at all.
        if (options.launchUi && (profilerUiPath != null)) {
            appendOption(b, "profileruipath=" + quote(profilerUiPath));
            appendOption(b, "ideport=" + idePort);
        }
        return b.toString();
    }

    // Encodes the UTF-8 bytes of the text as lowercase hex after a fixed prefix
    public static String quote(String text) {
        final StringBuffer result = new StringBuffer();
        final byte[] utf8Bytes = Strings.toUtf8Bytes(text);
        result.append("YJPQUOTED");
        for (int i = 0; i < utf8Bytes.length; i++) {
            // Masking with 0xFF maps negative bytes to 0..255, and single digits are zero-padded
            // so every byte takes exactly two characters: a space (0x20) gives "20" and 0x0A gives
            // "0a". Empty text yields just the prefix.
            String s = Integer.toString((utf8Bytes[i] & 0xFF), 16);
            if (s.length() == 1) {
                result.append('0');
            }
            result.append(s);
        }
        return result.toString();
    }

    public static String create(AgentOptions options,
                                String sessionName, LaunchMode launchMode) {
        Assertions.requireNonNull(options);
        // The configuration is reloaded on every call, so changes made to the integration settings
        // take effect on the next launch.
        final IdeIntegrationConfig ideSettings = IdeIntegrationConfig.loadConfig();
        return new AgentPathBuilder(options, sessionName, ideSettings.getLauncherPath(),
                ideSettings.getAgentLibraryPath(IdeIntegrationConfig.is64BitAgentConfigured()), PluginServer.getPort())
                .buildAgentPath(launchMode);
    }

    /**
     * A closed set of two instances compared by identity; the private constructor keeps any other
     * value from existing.
     */
    public static final class LaunchMode {
        public static final LaunchMode escapedPath = new LaunchMode();

        private LaunchMode() {
        }

        public static final LaunchMode plainPath = new LaunchMode();
    }
}
