/*
 * Builds the -agentpath JVM argument that loads the profiler agent into a launched application.
 * The constructor picks the agent library for the launch's CPU architecture from IdeConfig.
 * buildOptions then turns the launch settings, project and application names, and the plugin
 * server's port into the option string that follows '='.
 */
package com.alvero.ideplugin;

import com.alvero.ProfilerEnv;
import com.alvero.profiling.ProfilingModes;
import com.alvero.config.IdeConfig;
import com.alvero.util.CpuArch;
import com.alvero.util.Quoting;
import com.alvero.util.Strings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class AgentOptions {

    @NotNull
    private final String projectName;

    @NotNull
    private final String appName;

    @NotNull
    private final String profilerDirPath;

    /**
     * Port of the local PluginServer, passed to the agent as ide_port; it is -1 if
     * PluginServer.start has not run.
     */
    private final int idePort;

    @NotNull
    private final SettingsModel launchConfig;

    @NotNull
    private final String agentPath;

    @NotNull
    private final IdeConfig ideConfig;

    public enum QuoteStyle {
        QUOTE_SPACES_ON_UNIX,
        QUOTE_NOTHING
    }

    /**
     * An auto architecture resolves to the machine's own. If IdeConfig has no agent path for the
     * resulting architecture, construction fails with a RuntimeException instead of producing an
     * argument without a library.
     */
    private AgentOptions(@NotNull SettingsModel launchConfig, @NotNull String projectName, @NotNull String appName,
                         @NotNull IdeConfig ideConfig, int idePort) {
        CpuArch cpuArch = launchConfig.architecture;
        if (cpuArch.isAuto()) {
            cpuArch = CpuArch.currentArch();
        }
        String path = ideConfig.getAgentPaths().get(cpuArch);
        if (path == null) {
            throw new RuntimeException("Unsupported CPU architecture: " + cpuArch);
        }
        this.agentPath = path;

        this.launchConfig = launchConfig;
        this.projectName = projectName;
        this.appName = appName;
        this.ideConfig = ideConfig;
        this.profilerDirPath = this.ideConfig.profilerDir;
        this.idePort = idePort;
    }

    /**
     * Throws NullPointerException when IdeConfig.load returns null, for example when the settings
     * file lacks profiler-dir.
     */
    public AgentOptions(@NotNull SettingsModel launchConfig, @NotNull String projectName, @NotNull String appName) {
        this(launchConfig, projectName, appName, Objects.requireNonNull(IdeConfig.load()), PluginServer.getPort());
    }

    @NotNull
    public IdeConfig getIdeConfig() {
        return ideConfig;
    }

    @NotNull
    public String toAgentPathArg(@NotNull QuoteStyle quoteStyle) {
        String agentPath = this.agentPath;
        // Spaces are escaped with a backslash only off Windows, e.g. /opt/my tools/agent.so
        // becomes /opt/my\ tools/agent.so; QUOTE_NOTHING leaves the path unchanged.
        if (quoteStyle == QuoteStyle.QUOTE_SPACES_ON_UNIX) {
            if (!ProfilerEnv.isWindows) {
                agentPath = Strings.replace(agentPath, " ", "\\ ");
            }
        }
        return "-agentpath:" + agentPath + "=" + buildOptions();
    }

    @NotNull
    public String buildOptions() {
        StringBuilder sb = new StringBuilder(128);

        // At most one mode option is added, checked in this order: tracing, then sampling (async
        // CPU before async periodic before plain), then call counting. With none of these flags,
        // no mode is written.
        long startupFlags = launchConfig.startupFlags;
        if (ProfilingModes.isTracing(startupFlags)) {
            Strings.appendOption(sb, "tracing");
        } else if (ProfilingModes.isSampling(startupFlags)) {
            if (ProfilingModes.isAsyncCpuSampling(startupFlags)) {
                Strings.appendOption(sb, "async_sampling_cpu");
            } else if (ProfilingModes.isAsyncPeriodicSampling(startupFlags)) {
                Strings.appendOption(sb, "async_sampling_periodic");
            } else {
                Strings.appendOption(sb, "sampling");
            }
        } else if (ProfilingModes.isCallCounting(startupFlags)) {
            Strings.appendOption(sb, "call_counting");
        }

        if (!projectName.isEmpty()) {
            Strings.appendOption(sb, "_ide_project_name=" + Quoting.quote(projectName));
        }

        if (!appName.isEmpty()) {
            Strings.appendOption(sb, "app_name=" + Quoting.quote(appName));
        }

        // The profiler directory and IDE port are added together or not at all, and only when the
        // UI is to be launched and a directory is known.
        if (launchConfig.launchUi && !profilerDirPath.isEmpty()) {
            Strings.appendOption(sb, "profiler_dir=" + Quoting.quote(profilerDirPath));
            Strings.appendOption(sb, "ide_port=" + idePort);
        }

        // User-entered extra options go last, after every generated option.
        Strings.appendOption(sb, launchConfig.getAdditionalOptions());

        return sb.toString();
    }
}
