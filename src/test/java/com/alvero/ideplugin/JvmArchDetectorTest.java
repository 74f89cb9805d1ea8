/*
 * Checks how JvmArchDetector fills in SettingsModel.architecture for a Java home: from the OS_ARCH
 * line of the home's release file, otherwise from the os.arch line that the home's bin/java
 * prints, and when the exact architecture is not supported, from a supported one of the same
 * width. Setup saves agent paths for ARM_64 and X86_64 only, and these are the architectures that
 * count as supported. A user choice other than UNKNOWN, or a null home, leaves the field as it
 * was.
 */
package com.alvero.ideplugin;

import com.alvero.FileUtils;
import com.alvero.ProfilerEnv;
import com.alvero.config.IdeConfig;
import com.alvero.util.CpuArch;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class JvmArchDetectorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        ProfilerEnv.configDir.mkdirs();
        Map<CpuArch, String> paths = new LinkedHashMap<>();
        paths.put(CpuArch.ARM_64, "/p/arm64/agent.so");
        paths.put(CpuArch.X86_64, "/p/x64/agent.so");
        new IdeConfig(paths, "netbeans70", "1", "/p", null).save();
    }

    /**
     * Runs detection on a new model preset to the given choice and returns what the field holds
     * afterwards.
     */
    private static CpuArch detect(CpuArch chosen, String javaHome) {
        SettingsModel options = new SettingsModel();
        options.architecture = chosen;
        JvmArchDetector.detect(options, javaHome);
        return options.architecture;
    }

    /**
     * Creates a JDK folder under the temporary folder, with a release file naming the given
     * OS_ARCH when release is non-null, and a shell script at bin/java that prints javaOutput
     * under a "Property settings:" header when javaOutput is non-null.
     */
    private static String jdk(String name, String release, String javaOutput) throws Exception {
        File home = tmp.newFolder(name);
        if (release != null) {
            FileUtils.writeText(new File(home, "release"), "JAVA_VERSION=\"17\"\nOS_ARCH=\"" + release + "\"\n");
        }
        if (javaOutput != null) {
            File java = new File(home, "bin/java");
            java.getParentFile().mkdirs();
            FileUtils.writeText(java, "#!/bin/sh\necho 'Property settings:'\necho '    " + javaOutput + "'\n");
            // Without the execute bit the detector could not run the script as the JVM.
            java.setExecutable(true);
        }
        return home.getPath();
    }

    @Test
    public void detectsTheArchitectureOfAJdkFolder() throws Exception {
        // The release file alone decides here, since this home has no bin/java to run.
        assertEquals(CpuArch.ARM_64, detect(CpuArch.UNKNOWN, jdk("arm", "aarch64", null)));
        // no release file: the JVM is asked
        assertEquals(CpuArch.X86_64, detect(CpuArch.UNKNOWN, jdk("asked", null, "os.arch = amd64")));
        // the width only: the first supported one of that width
        assertEquals(CpuArch.X86_64, detect(CpuArch.UNKNOWN, jdk("ppc", "ppc64le", null)));
        // no supported one of that width
        assertEquals(CpuArch.UNKNOWN, detect(CpuArch.UNKNOWN, jdk("x86", "i386", null)));
    }

    @Test
    public void keepsTheUserChoiceAndAnUnknownHome() {
        // A chosen X86_64 stays even with no home to inspect, and UNKNOWN with no home stays
        // UNKNOWN.
        assertEquals(CpuArch.X86_64, detect(CpuArch.X86_64, null));
        assertEquals(CpuArch.UNKNOWN, detect(CpuArch.UNKNOWN, null));
    }
}
