package com.alvero.util;

import com.alvero.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CPU architecture of a JVM, named as the profiler's settings file names its agent libraries
 * ("agent-path." + name). The UNKNOWN kinds are not real architectures: UNKNOWN means nothing is
 * known ("detect automatically"), UNKNOWN_32 and UNKNOWN_64 know the width only.
 */
public enum CpuArch {
    UNKNOWN("auto", 0),
    UNKNOWN_32("unknown-32", 32),
    UNKNOWN_64("unknown-64", 64),
    X86_32("x86-32", 32),
    X86_64("x86-64", 64),
    ARM_32("arm-32", 32),
    ARM_64("arm-64", 64);

    @NotNull
    private final String name;
    private final int bits;

    CpuArch(@NotNull String name, int bits) {
        this.name = name;
        this.bits = bits;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isAuto() {
        // The width-only kinds count as auto too, so all() leaves them out and resolve still asks
        // the supplier for them.
        return this == UNKNOWN || this == UNKNOWN_32 || this == UNKNOWN_64;
    }

    public boolean is32Bit() {
        return bits == 32;
    }

    public boolean is64Bit() {
        return bits == 64;
    }

    /**
     * This architecture if it is known, else the supplied one when that tells more.
     */
    @NotNull
    public CpuArch resolve(@NotNull Supplier<CpuArch> other) {
        if (!isAuto()) {
            return this;
        }
        // The supplier runs only when this value is an auto kind.
        CpuArch arch = other.get();
        // Any answer other than UNKNOWN wins, even a width-only one. For example, UNKNOWN with a
        // supplier giving UNKNOWN_64 resolves to UNKNOWN_64.
        return arch == UNKNOWN ? this : arch;
    }

    /**
     * The real architectures, in the order the settings file lists them.
     */
    @NotNull
    public static CpuArch[] all() {
        List<CpuArch> result = new ArrayList<>();
        for (CpuArch arch : values()) {
            if (!arch.isAuto()) {
                result.add(arch);
            }
        }
        return result.toArray(new CpuArch[0]);
    }

    @NotNull
    public static CpuArch currentArch() {
        // This reads the architecture of the JVM this code runs in.
        return fromProperties(System.getProperty("os.arch"));
    }

    @NotNull
    public static CpuArch fromName(@NotNull String name) {
        for (CpuArch arch : values()) {
            // The match is exact and case-sensitive, so "auto" and any unknown name both give
            // UNKNOWN.
            if (arch.name.equals(name)) {
                return arch;
            }
        }
        return UNKNOWN;
    }

    /**
     * From the os.arch property of a JVM; a name that is not known gives the width only.
     */
    @NotNull
    public static CpuArch fromProperties(@Nullable String osArch) {
        if (osArch == null || osArch.isEmpty()) {
            return UNKNOWN;
        }
        // The cases are compared against the lower-cased name, so "AMD64" also gives X86_64.
        switch (osArch.toLowerCase()) {
            case "amd64":
            case "x86_64":
                return X86_64;
            case "x86":
            case "i386":
            case "i486":
            case "i586":
            case "i686":
                return X86_32;
            case "aarch64":
            case "arm64":
                return ARM_64;
            default:
                // This runs only after the switch, so "arm64" has already given ARM_64. For
                // example, "armv7l" gives ARM_32.
                if (osArch.startsWith("arm")) {
                    return ARM_32;
                }
                // For example, "ppc64le" gives UNKNOWN_64 and "sparc" gives UNKNOWN_32.
                return osArch.contains("64") ? UNKNOWN_64 : UNKNOWN_32;
        }
    }

    /**
     * From the OS_ARCH line of the "release" file in a JDK or JRE folder; UNKNOWN when the file or
     * the line is missing.
     */
    @NotNull
    public static CpuArch fromReleaseFile(@NotNull String javaHome) {
        try {
            for (String line : FileUtils.readLines(new File(javaHome, "release"))) {
                if (line.startsWith("OS_ARCH=")) {
                    // Quotes are removed before the lookup, so OS_ARCH="aarch64" gives ARM_64. The
                    // first OS_ARCH line decides.
                    return fromProperties(Strings.replace(line.substring("OS_ARCH=".length()), "\"", "").trim());
                }
            }
        } catch (Exception e) {
            // no release file
        }
        return UNKNOWN;
    }
}
