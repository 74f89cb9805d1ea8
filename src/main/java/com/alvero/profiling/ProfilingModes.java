package com.alvero.profiling;

/**
 * The CPU profiling mode bits of the agent startup flags: 4 CPU profiling (sampling), with 8
 * tracing, 4096 call counting, 131072 async CPU sampling, 262144 async periodic sampling.
 */
public final class ProfilingModes {
    private static final long CPU_PROFILING = 4L;
    private static final long TRACING = 8L;
    private static final long CALL_COUNTING = 4096L;
    private static final long ASYNC_CPU_SAMPLING = 131072L;
    private static final long ASYNC_PERIODIC_SAMPLING = 262144L;

    public static boolean isCpuProfiling(long flags) {
        return (flags & CPU_PROFILING) != 0;
    }

    public static boolean isTracing(long flags) {
        // The tracing bit counts only with CPU profiling set: flags 8 give false, 12 gives true.
        return isCpuProfiling(flags) && (flags & TRACING) != 0;
    }

    public static boolean isCallCounting(long flags) {
        return isCpuProfiling(flags) && (flags & CALL_COUNTING) != 0;
    }

    /**
     * CPU profiling that is neither tracing nor call counting.
     */
    public static boolean isSampling(long flags) {
        // Flags 4 give true; 12 (with tracing) and 4100 (with call counting) give false.
        return isCpuProfiling(flags) && !isTracing(flags) && !isCallCounting(flags);
    }

    public static boolean isAsyncCpuSampling(long flags) {
        // The async bit counts only when the flags also pass isSampling, so 4|8|131072 is not
        // async sampling.
        return isSampling(flags) && (flags & ASYNC_CPU_SAMPLING) != 0;
    }

    public static boolean isAsyncPeriodicSampling(long flags) {
        // The same rule as above: 4|262144 is true, while 262144 alone is false.
        return isSampling(flags) && (flags & ASYNC_PERIODIC_SAMPLING) != 0;
    }
}
