/*
 * Fixed English labels and messages for the plugin's settings: the launch-UI option, the profiling
 * modes (sampling, async CPU and periodic sampling, tracing, call counting), extra startup
 * options, JVM architecture selection, and the error shown when the architecture cannot be
 * detected.
 */
package com.alvero.ideplugin;

public final class UiStrings {
    public static final String AUTO_LAUNCH_UI_LABEL = "Automatically launch the profiler UI";
    public static final String STARTUP_CPU_LABEL = "Startup with CPU profiling";
    public static final String SAMPLING_LABEL = "Sampling";
    public static final String ASYNC_CPU_SAMPLING_LABEL = "Async. CPU sampling";
    public static final String ASYNC_PERIODIC_SAMPLING_LABEL = "Async. periodic sampling";
    public static final String TRACING_LABEL = "Tracing";
    public static final String CALL_COUNTING_LABEL = "Call counting";
    public static final String OTHER_OPTIONS_LABEL = "Other startup options (comma separated if multiple; see Help for detail):";
    public static final String JVM_ARCH_TITLE = "JVM Architecture Selection";
    public static final String JVM_ARCH_LABEL = "JVM architecture selection";
    public static final String AGENT_LIBRARY_ERROR_LABEL = "Change in case of the \"Could not find agent library\" error:";
    public static final String DETECT_AUTOMATICALLY_LABEL = "Detect automatically";
    public static final String JVM_USED_SUFFIX = " JVM is used to run the profiled application";
    /**
     * A multi-line message built from newline-separated parts; it tells the user to set the JVM
     * architecture explicitly in the plugin settings.
     */
    public static final String JVM_DETECT_FAILED_MESSAGE =
            "Cannot launch: failed to detect JVM architecture\n" +
                    "in order to supply appropriate profiler agent version.\n" +
                    "\n" +
                    "To solve the problem, explicitly set the JVM architecture\n" +
                    "in the Examplesoft plugin configuration settings.";

}
