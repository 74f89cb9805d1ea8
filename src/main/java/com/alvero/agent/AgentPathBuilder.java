/*
 * Builds the `-agentpath:` JVM option that loads the profiler agent, in the form
 * `-agentpath:<library>=<opt>,<opt>,...`. `create` loads the IDE integration config on every call
 * to get the launcher path and the agent library path (chosen by `use64BitJre`), reads the plugin
 * server port, and hands these to a fresh builder. `buildOptions` turns bits of `options.flags`
 * and other settings into comma-separated agent options. File paths and the session name go
 * through `quote`, which hex-encodes them.
 */
package com.alvero.agent;

import com.alvero.ProfilerEnv;
import com.alvero.ide.IdeIntegrationConfig;
import com.alvero.ide.PluginServer;
import com.alvero.util.Preconditions;
import com.alvero.util.Strings;

public final class AgentPathBuilder {
    private final AgentOptions options;
    private final String profileUiPath;
    private final String sessionName;
    private final String agentPath;
    private final int ideport;

    private AgentPathBuilder(AgentOptions options, String sessionName,
                             String profileUiPath,
                             String agentPath,
                             int ideport) {
        Preconditions.checkNotNull(sessionName);
        Preconditions.checkNotNull(options);
        Preconditions.checkNotNull(agentPath);
        this.options = options;
        this.sessionName = sessionName;
        this.profileUiPath = profileUiPath;
        this.agentPath = agentPath;
        this.ideport = ideport;
    }

    public static final class PathFormat {
        private PathFormat() {
        }

        public static final PathFormat spaceEscaped = new PathFormat();
        public static final PathFormat plain = new PathFormat();
    }

    private String agentPathOption(PathFormat format) {
        Preconditions.checkNotNull(format);
        String path = agentPath;
        // `PathFormat` values are compared by identity, and its constructor is private, so only
        // the two constants count. Backslash-escaping happens only for `spaceEscaped` off Windows,
        // e.g. `/opt/my agent/lib.so` becomes `/opt/my\ agent/lib.so`.
        if (format == PathFormat.spaceEscaped && !ProfilerEnv.isWindows) {
            path = Strings.replace(path, " ", "\\ ");
        }
        return "-agentpath:" + path + "=" + buildOptions();
    }

    /**
     * A comma is added only when the buffer already holds text, so the list never starts with a
     * comma.
     */
    private static void appendOption(StringBuffer sb, String opt) {
        if (sb.length() != 0) {
            sb.append(',');
        }
        sb.append(opt);
    }

    private String buildOptions() {
        StringBuffer sb = new StringBuffer(128);
        // Bit 2 gates the allocation options, and each allocation option also needs its own
        // enabled flag.
        if ((options.flags & 2L) != 0L) {
            if (options.allocationOptions.recordEachEnabled) {
                appendOption(sb, "alloceach=" + options.allocationOptions.recordEach);
            }
            if (options.allocationOptions.sizeLimitEnabled) {
                appendOption(sb, "allocsizelimit=" + options.allocationOptions.sizeLimit);
            }
        }
        // Bit 4 turns on CPU options. Bit 8 then picks `tracing` (with the filters file) over
        // `sampling`, and a clear bit 0x20 adds `noj2ee`.
        if ((options.flags & 4L) != 0L) {
            if ((options.flags & 8L) != 0L) {
                appendOption(sb, "tracing");
                appendOption(sb, "filters=" + quote(ProfilerEnv.filtersFile.getAbsolutePath()));
            } else {
                appendOption(sb, "sampling");
            }
            appendOption(sb, "walltimespec=" + quote(ProfilerEnv.wallTimeFile.getAbsolutePath()));
            if ((options.flags & 0x20L) == 0L) {
                appendOption(sb, "noj2ee");
            }
        }
        if ((options.flags & 0x80L) != 0L) {
            appendOption(sb, "monitors");
        }
        if (options.snapshotsDir != null && options.snapshotsDir.length() > 0) {
            appendOption(sb, "dir=" + quote(options.snapshotsDir));
        }
        // additionalOptions is appended verbatim and unquoted, so any commas in it split into separate
        // options. A null value would throw here.
        if (options.additionalOptions.length() > 0) {
            appendOption(sb, options.additionalOptions);
        }
        // `sessionname` is always appended, so the option list is never empty.
        appendOption(sb, "sessionname=" + quote(sessionName));
        if (options.launchUi) {
            // The UI path and IDE port are emitted together, and only when `launchUi` is set and a
            // launcher path was found.
            if (profileUiPath != null) {
                appendOption(sb, "profileruipath=" + quote(profileUiPath));
                appendOption(sb, "ideport=" + ideport);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the UTF-8 bytes as two lowercase hex digits each, after a fixed prefix. The result
     * never contains commas, spaces or `=`, so it cannot split the option list; e.g. `a b` gives
     * prefix + `612062`.
     */
    public static String quote(String string) {
        StringBuffer quoted = new StringBuffer();
        byte[] bytes = Strings.toUtf8Bytes(string);
        quoted.append("YJPQUOTED");
        for (int i = 0; i < bytes.length; i++) {
            // The `& 0xFF` maps a signed byte to 0..255, e.g. -61 becomes 195, which is `c3`.
            String s = Integer.toString(bytes[i] & 0xFF, 16);
            // Pads single-digit values, e.g. byte 10 becomes `a` and then `0a`, so every byte
            // takes exactly two characters.
            if (s.length() == 1) {
                quoted.append('0');
            }
            quoted.append(s);
        }
        return quoted.toString();
    }

    public static String create(AgentOptions optionsModel,
                                String sessionName,
                                PathFormat format) {
        Preconditions.checkNotNull(optionsModel);
        IdeIntegrationConfig env = IdeIntegrationConfig.loadConfig();
        return new AgentPathBuilder(optionsModel,
                sessionName,
                env.getLauncherPath(),
                env.getAgentLibraryPath(optionsModel.use64BitJre),
                PluginServer.getPort()).agentPathOption(format);
    }
}
