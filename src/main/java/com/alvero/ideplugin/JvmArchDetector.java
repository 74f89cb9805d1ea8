/*
 * Chooses which CPU architecture's agent library to use for a launch and stores the choice in the
 * launch settings. detect decides whether detection is needed at all. detectFromJavaHome inspects
 * the JVM under javaHome, first through its release file and then by running it, and maps the
 * result onto an architecture that has an agent path. Results are cached per java executable path
 * in a static map shared by all calls.
 */
package com.alvero.ideplugin;

import com.alvero.ProfilerEnv;
import com.alvero.config.IdeConfig;
import com.alvero.util.CpuArch;
import com.alvero.util.ProcessRunner;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JvmArchDetector {

    private static final HashMap<String, CpuArch> archCache = new HashMap<>();

    /**
     * Precedence: a single supported architecture always wins, even over a user choice; otherwise
     * a non-auto user choice is kept; otherwise a null javaHome leaves the architecture unchanged.
     */
    public static void detect(@NotNull SettingsModel launchConfig, @Nullable String javaHome) {
        CpuArch[] supportedArchs = IdeConfig.getSupportedArchs();
        if (supportedArchs.length == 1) {
            launchConfig.architecture = supportedArchs[0];
            IdeLogger.logMessage("JVM CPU architecture: only one possible: " + launchConfig.architecture);
        } else if (!launchConfig.architecture.isAuto()) {
            IdeLogger.logMessage("JVM CPU architecture: user choice: " + launchConfig.architecture);
        } else  if (javaHome == null) {
            IdeLogger.logMessage("JVM CPU architecture detector: cannot detect: javaHome is null");
        } else {
            IdeLogger.logMessage("JVM CPU architecture detector: javaHome = " + javaHome);
            launchConfig.architecture = detectFromJavaHome(javaHome, supportedArchs);
        }
    }

    @NotNull
    private static CpuArch detectFromJavaHome(@NotNull String javaHome, @NotNull CpuArch[] supportedArchs) {
        String javaFile = javaHome + (ProfilerEnv.isWindows ? "\\bin\\java.exe" : "/bin/java");

        CpuArch result = archCache.get(javaFile);
        if (result == null) {
            CpuArch detected = CpuArch.fromReleaseFile(javaHome);
            IdeLogger.logMessage(javaFile + ": JVM CPU architecture from release file: " + detected);

            // The JVM is run only when the release file gave no answer; any failure is logged and
            // leaves detected as it was.
            if (detected.isAuto()) {
                try {
                    ProcessRunner.ProcessResult processResult = new ProcessRunner(javaFile, "-XshowSettings:properties", "-version").run();
                    IdeLogger.logMessage(javaFile + " -XshowSettings:properties -version:\n" + processResult.getOutput());
                    detected = detected.resolve(() -> CpuArch.fromProperties(processResult.getArchProperty()));
                    IdeLogger.logMessage(javaFile + ": JVM CPU architecture from Java properties: " + detected);
                } catch (Exception e) {
                    IdeLogger.logThrowable(e);
                }
            }

            // Picks the first supported architecture equal to the detected one or, for an unknown
            // 32- or 64-bit result, the first supported one of that width. For example, UNKNOWN_64
            // with a 32-bit then a 64-bit entry picks the 64-bit one; no match gives UNKNOWN.
            result = CpuArch.UNKNOWN;
            for (CpuArch cpuArch : supportedArchs) {
                if (detected == cpuArch ||
                        (detected == CpuArch.UNKNOWN_32 && cpuArch.is32Bit()) ||
                        (detected == CpuArch.UNKNOWN_64 && cpuArch.is64Bit())) {
                    result = cpuArch;
                    break;
                }
            }

            IdeLogger.logMessage("JVM CPU architecture detector: detected = " + detected);
            IdeLogger.logMessage("JVM CPU architecture detector: result = " + result);
            // UNKNOWN is cached as well, so a failed detection is not retried for the same
            // javaHome.
            archCache.put(javaFile, result);
        }
        return result;
    }

}
