/*
 * Computes process-wide facts once, at class initialization: which OS and Java version are
 * running, where the per-user files live under the home directory, and the line separator. It also
 * holds fixed property keys, tags, flag values and dialog titles. The static blocks and
 * initialized fields run in textual order, so each value may only use ones assigned above it; for
 * example, lineSeparator reads isWindows and ERROR_TITLE reads productTitle. Other classes import
 * these fields statically: FileUtils and TempFiles choose their Windows or non-Windows branch from
 * isWindows, and TempFiles falls back to yjpDir.
 */
package com.alvero;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The class that contains variables with information about the current environment where the profiler
 * is executed.
 */
public final class ProfilerEnv {
    public static final boolean isDotNet;
    public static final boolean isEap;

    public static final String SNAPSHOT_EXT = ".snapshot";
    public static final String HPROF_EXT = ".hprof";
    public static final String INDEX_EXT = ".index";

    public static final File userHome;
    public static final File snapshotsDir;
    public static final File yjpDir;
    public static final File licenseFile;
    public static final File configDir;
    public static final File dataDir;
    public static final File filtersFile;
    public static final File wallTimeFile;
    public static final File snapshotDirFile;
    public static final File ignoreFile;
    public static final File startupOptionsFile;

    public static final boolean isLinux;
    public static final boolean isWindows;
    public static final boolean isSolaris;
    public static final boolean isMac;
    public static final boolean isFreeBsd;
    public static final boolean isHpUx;

    public static final String osName;
    public static final String javaVersion;
    public static final boolean isJava6OrLater;
    public static final boolean isJava7;

    public static final String lineSeparator;

    public static final int[] agentPorts;

    public static final String JAVA_VERSION_PROPERTY = "java.version";
    public static final String JAVA_VENDOR_PROPERTY = "java.vendor";
 
    public static final String AGENT_VERSION_PROPERTY = "yjp.agent.version";

    static {
        // Each flag is true only for the exact, case-sensitive value "true" of its system
        // property; a missing property reads as "" and gives false, so "TRUE" or "yes" also give
        // false.
        isDotNet = "true".equals(System.getProperty("alvero.dot.net", ""));
        isEap = "true".equals(System.getProperty("alvero.eap", ""));

        // Every path here is derived from user.home, and these are only File objects; nothing in
        // this class creates the directories or files.
        userHome = new File(System.getProperty("user.home"));
        snapshotsDir = new File(userHome, "Snapshots");
        yjpDir = new File(userHome, ".yjp");
        licenseFile = new File(yjpDir, "yjp.license");
        configDir = new File(yjpDir, "config");
        // dataDir is the very same File object as yjpDir, not a separate directory.
        dataDir = yjpDir;
        filtersFile = new File(configDir, ".filters");
        wallTimeFile = new File(configDir, ".walltime");
        snapshotDirFile = new File(configDir, ".snapshotdir");
        ignoreFile = new File(configDir, ".ignore2");
        startupOptionsFile = new File(configDir, "startup-options.ini");

        osName = System.getProperty("os.name");
        // os.name is lower-cased and then tested by prefix. No prefix below is a prefix of
        // another, so at most one OS flag is true, and all are false on an OS none of them names.
        // The block assumes os.name and java.version are set; a null would throw here and class
        // initialization would fail.
        isWindows = osName.toLowerCase().startsWith("windows");
        isLinux = osName.toLowerCase().startsWith("linux");
        isSolaris = osName.toLowerCase().startsWith("sunos");
        isMac = osName.toLowerCase().startsWith("mac os x");
        isFreeBsd = osName.toLowerCase().startsWith("freebsd");
        isHpUx = osName.toLowerCase().startsWith("hp-ux");

        javaVersion = System.getProperty("java.version");
        // This is a lexicographic String comparison: "1.6.0_24" and "1.7.0" compare at or above
        // "1.6", and "1.5.0_22" compares below it. isJava7 is a plain prefix test on the same
        // string.
        isJava6OrLater = javaVersion.compareTo("1.6") >= 0;
        isJava7 = javaVersion.startsWith("1.7");

        // The default applies only when the property is missing, which is why isWindows must
        // already be assigned above.
        lineSeparator = System.getProperty("line.separator", isWindows ? "\r\n" : "\n");

        // Ten consecutive ports, 10001 through 10010, kept in that order.
        agentPorts = new int[]{10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010};
    }

    // Product info
    public static final boolean isDemo = "true".equals(System.getProperty("yjp.demo"));
    public static final String PRODUCT_NAME = "Example Analyzer";
    /**
     * The version suffix is added only when isDemo is false; isDemo is declared just above, so it
     * is already set when this runs.
     */
    public static final String productTitle = (isDemo ? PRODUCT_NAME : (PRODUCT_NAME + " 9.5.6"));
    public static final String PRODUCT_CODE = "J95";
    /**
     * productLabel is the same string as productTitle.
     */
    public static final String productLabel = productTitle;
    
    /**
     * agentPort and buildDate are public and not final, so other code can reassign them after
     * initialization.
     */
    public static int agentPort;
    static {
        int port = 0;
        try {
            // A parse failure would leave agentPort at 0.
            port = Integer.parseInt("9540");
        } catch (Exception ignored) {}
        
        agentPort = port;
    }

    public static Date buildDate;
    static {
        Date date = null;
        try {
            // The US locale keeps parsing independent of the default locale, and kk reads hours as
            // 1 to 24. If parsing fails, the epoch, new Date(0), is used rather than null.
            date = new SimpleDateFormat("yyyyMMddkkmm", Locale.US).parse("201104251844");
        } catch (Exception e) {
            date = new Date(0);
        }

        buildDate = date;
    }

    // -- vm properties
    public static final String VM_NAME_PROPERTY = "java.vm.name";
    public static final String VM_VERSION_PROPERTY = "java.vm.version";
    public static final String VM_VENDOR_PROPERTY = "java.vm.vendor";

    // -- yjp env related properties
    public static final String INPUT_ARGUMENTS_PROPERTY = "yjp.input.arguments";
    /**
     * java.class.path and java.library.path are standard JVM property names; the keys with the
     * yjp. prefix are defined by this program.
     */
    public static final String CLASS_PATH_PROPERTY = "java.class.path";
    public static final String LIBRARY_PATH_PROPERTY = "java.library.path";
    public static final String BOOT_CLASS_PATH_PROPERTY = "yjp.boot.class.path";

    // CLR properties
    public static final String CLR_VERSION_PROPERTY = "yjp.clr.version";
    public static final String SILVERLIGHT_VERSION_PROPERTY = "yjp.silverlight.version";
    public static final String CLR_COMMAND_LINE_PROPERTY = "yjp.clr.command.line";

    // -- os and vm start time properties
    public static final String OS_NAME_PROPERTY = "os.name";
    public static final String OS_ARCH_PROPERTY = "os.arch";
    public static final String OS_VERSION_PROPERTY = "os.version";
    public static final String VM_START_TIME_PROPERTY = "yjp.vm.starttime";

    // -- telemetry properties
    public static final String COLLECTOR_NAME_PREFIX = "collector.name.";
    /**
     * Keys ending in a dot are prefixes that take a suffix to form a full key.
     */
    public static final String MEM_POOL_NAME_PREFIX = "mem.pool.name.";
    public static final String MEM_POOL_TYPE_PREFIX = "mem.pool.type.";
    public static final String MEM_POOL_COUNT_PROPERTY = "mem.pool.count";
    public static final String TELE_MEM_POOL_USED_PREFIX = "tele.mem.pool.used.";
    public static final String TELE_MEM_POOL_COMMITTED_PREFIX = "tele.mem.pool.commited.";
    public static final String TELEC_MEM_POOL_INIT_PREFIX = "telec.mem.pool.init.";
    public static final String TELEC_MEM_POOL_MAX_PREFIX = "telec.mem.pool.max.";
    public static final String TELE_CLOCK_SEC_PROPERTY = "tele.clock_sec";

    public static final int PROTOCOL_VERSION_NEW = 20101013;
    public static final int PROTOCOL_VERSION_LEGACY = 20071015;

    /**
     * Each FLAG value is a distinct single bit, so several can be combined with | in one long and
     * tested with &.
     */
    public static final long FLAG_1 = 1L;
    public static final long FLAG_8 = 8L;
    public static final long FLAG_16 = 16L;
    public static final long FLAG_32 = 32L;
    public static final long FLAG_64 = 64L;
    public static final long FLAG_128 = 128L;
    public static final long FLAG_256 = 256L;
    public static final long FLAG_512 = 512L;
    public static final long FLAG_2048 = 2048L;

    /**
     * KIND values are also single bits, from 1 to 64. Strings uses KIND_TWO, KIND_FOUR, KIND_EIGHT
     * and KIND_SIXTEEN as hex digit counts, and KIND_EIGHT + 1 as a buffer size.
     */
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_FOUR = 4;
    public static final int KIND_EIGHT = 8;
    public static final int KIND_SIXTEEN = 16;
    public static final int KIND_THIRTY_TWO = 32;
    public static final int KIND_SIXTY_FOUR = 64;

    /**
     * STATE values are the consecutive ints 0 to 3.
     */
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    public static final String UPTIME_NS_PROPERTY = "uptime_ns";
    /**
     * The end key is the start key plus ".end", the same pairing used by the thread and frame tags
     * below.
     */
    public static final String UPTIME_NS_END_PROPERTY = "uptime_ns.end";
    public static final String SPENT_CPU_NS_PROPERTY = "spent_cpu_ns";

    // Some tags for telemetry
    public static final String THREAD_TAG = "thread";
    public static final String THREAD_END_TAG = "thread.end";
    public static final String FRAME_TAG = "frame";
    public static final String FRAME_END_TAG = "frame.end";

    /**
     * These are built from productTitle at class initialization, so they carry whichever title,
     * demo or versioned, was chosen above.
     */
    public static final String ERROR_TITLE = "Error - " + productTitle;
    public static final String WARNING_TITLE = "Warning - " + productTitle;
    public static final String INTERNAL_ERROR_TITLE = "Internal Error - " + productTitle;

    public static final int CONST_128 = 128;
    public static final int CONST_19 = 19;
    public static final int CONST_32 = 32;

}
