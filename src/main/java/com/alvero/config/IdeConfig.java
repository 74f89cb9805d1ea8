/*
 * Reads and writes the profiler's IDE integration settings, a key=value text file in the profiler
 * config directory. load parses SETTINGS_FILE into an IdeConfig that holds agent library paths per
 * CPU architecture, the plugin's IDE and version strings, the profiler directory and an optional
 * GUID. save writes the agent paths, plugin strings and profiler directory back in the same
 * format. getSupportedArchs loads once and caches the architectures that have an agent path, which
 * JvmArchDetector uses to choose an agent library.
 */
package com.alvero.config;

import com.alvero.ProfilerEnv;
import com.alvero.util.ConfigParser;
import com.alvero.util.CpuArch;
import com.alvero.FileUtils;
import com.alvero.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdeConfig {

    @NotNull
    public static final File SETTINGS_FILE = new File(ProfilerEnv.configDir, "ide2024_3.txt");

    @NotNull
    public static final File[] IDE_FILES = {
            new File(ProfilerEnv.configDir, "ide2014.txt"),
            new File(ProfilerEnv.configDir, "ide2019_1.txt"),
            new File(ProfilerEnv.configDir, "ide2019_2.txt"),
            new File(ProfilerEnv.configDir, "ide2020_7.txt"),
            new File(ProfilerEnv.configDir, "ide2020_9.txt"),
            new File(ProfilerEnv.configDir, "ide2021_3.txt"),
            new File(ProfilerEnv.configDir, "ide2021_11.txt"),
            new File(ProfilerEnv.configDir, "ide2022_3.txt"),
            new File(ProfilerEnv.configDir, "ide2022_9.txt"),
            new File(ProfilerEnv.configDir, "ide2023_5.txt"),
            new File(ProfilerEnv.configDir, "ide2023_9.txt"),
    };

    /**
     * Keys that load reads and save writes; an agent path key is this prefix followed by the
     * architecture, one key per architecture.
     */
    private static final String AGENT_PATH_PREFIX = "agent-path.";
    private static final String PLUGIN_IDE_KEY = "plugin-ide";
    private static final String PLUGIN_VERSION_KEY = "plugin-version";
    private static final String PROFILER_DIR_KEY = "profiler-dir";
    private static final String PROFILER_GUID_KEY = "profiler-guid";

    /**
     * Holds only architectures that had an agent-path entry; when built by load, they are in
     * CpuArch.all() order.
     */
    @NotNull
    private final Map<CpuArch, String> agentPaths;

    @NotNull
    public final String pluginIde;

    @NotNull
    public final String pluginVersion;

    @NotNull
    public final String profilerDir;

    /**
     * Null when the settings file had no profiler-guid entry.
     */
    @Nullable
    private final String profilerGuid;

    /**
     * Filled lazily by getSupportedArchs and then kept for the life of the class, so later edits
     * to the settings file are not seen.
     */
    @Nullable
    private static CpuArch[] supportedArchs;

    public IdeConfig(@NotNull Map<CpuArch, String> agentPaths, @NotNull String pluginIde, @NotNull String pluginVersion,
                     @NotNull String profilerDir, @Nullable String profilerGuid) {
        this.agentPaths = agentPaths;
        this.pluginIde = pluginIde;
        this.pluginVersion = pluginVersion;
        this.profilerDir = profilerDir;
        this.profilerGuid = profilerGuid;
    }

    @NotNull
    public Map<? extends CpuArch, ? extends String> getAgentPaths() {
        return agentPaths;
    }

    /**
     * Throws NullPointerException if the loaded file had no profiler-guid entry, so call it only
     * when one is expected.
     */
    @NotNull
    public String getProfilerGuid() {
        return Objects.requireNonNull(profilerGuid);
    }

    /**
     * Any failure or missing configuration falls back to the current machine's architecture alone.
     * For example, a file without profiler-dir makes load return null, so the result is a
     * one-element array holding CpuArch.currentArch().
     */
    @NotNull
    public static CpuArch[] getSupportedArchs() {
        if (supportedArchs == null) {
            IdeConfig ideConfig = null;
            try {
                ideConfig = load();
            } catch (Exception e) {
                // Ignore
            }
            if (ideConfig != null) {
                supportedArchs = ideConfig.agentPaths.keySet().toArray(new CpuArch[0]);
            } else {
                supportedArchs = new CpuArch[] { CpuArch.currentArch() };
            }
        }
        return supportedArchs;
    }

    /**
     * Returns null when the file cannot be read, when no architecture has an agent path, or when
     * profiler-dir is missing; plugin-ide and plugin-version may be absent and pass through
     * Strings.nullToEmpty.
     */
    @Nullable
    public static IdeConfig load() {
        try {
            String fileContent = FileUtils.readUtf8Text(SETTINGS_FILE);
            Map<String, String> map = new LinkedHashMap<>();
            // Each line is trimmed, which also drops a trailing carriage return from CRLF files,
            // and lines starting with # are skipped as comments.
            String[] lines = fileContent.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (!line.startsWith("#")) {
                    ConfigParser.parseEntry(map, line);
                }
            }
            Map<CpuArch, String> agentPaths = new LinkedHashMap<>();
            // Only architectures listed by CpuArch.all() are looked up, so agent-path keys for any
            // other architecture are ignored.
            for (CpuArch arch : CpuArch.all()) {
                String path = map.get(AGENT_PATH_PREFIX + arch);
                if (path != null) {
                    agentPaths.put(arch, path);
                }
            }
            String pluginIde = map.get(PLUGIN_IDE_KEY);
            String pluginVersion = map.get(PLUGIN_VERSION_KEY);
            String profilerDir = map.get(PROFILER_DIR_KEY);
            String profilerGuid = map.get(PROFILER_GUID_KEY);
            return (agentPaths.isEmpty() || profilerDir == null)
                    ? null
                    : new IdeConfig(agentPaths, Strings.nullToEmpty(pluginIde), Strings.nullToEmpty(pluginVersion), profilerDir, profilerGuid);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Overwrites SETTINGS_FILE with one key=value line per entry: agent paths first, in the map's
     * iteration order, then plugin IDE, plugin version and profiler directory.
     */
    public void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<CpuArch, String> entry : agentPaths.entrySet()) {
            CpuArch arch = entry.getKey();
            String path = entry.getValue();
            if (path != null) {
                appendEntry(sb, AGENT_PATH_PREFIX + arch.getName(), path);
            }
        }
        appendEntry(sb, PLUGIN_IDE_KEY, pluginIde);
        appendEntry(sb, PLUGIN_VERSION_KEY, pluginVersion);
        appendEntry(sb, PROFILER_DIR_KEY, profilerDir);
        FileUtils.writeText(SETTINGS_FILE, sb.toString());
    }

    /**
     * Writes one key=value line, the form that load splits on newlines and passes to ConfigParser.
     */
    private void appendEntry(@NotNull StringBuilder sb, @NotNull String key, @NotNull String value) {
        sb.append(key);
        sb.append('=');
        sb.append(value);
        sb.append('\n');
    }
}
