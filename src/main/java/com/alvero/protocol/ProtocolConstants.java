package com.alvero.protocol;

/**
 * Part of the internal communication protocol between UI and agent.
 */
public final class ProtocolConstants {

    /**
     * Texts for ProtocolException. Callers pass one to readResponse or expectPacket to be shown when
     * the peer reports an unknown packet type or replies with the wrong type.
     */
    public static final String
        agentFailureMessage =
            "Communication with the profiled application failed.\n" +
            "The profiled application has been started with profiler agent\n" +
            "incompatible with the current version of the profiler.",
        pluginFailureMessage =
            "Communication with the plugin failed.\n" +
            "Possible reason: the plugin is incompatible with the current version of the profiler.",
        agentDataErrorMessage = "Communication with the profiled application failed.\n" +
            "The agent has returned incorrect data.",
        responseDataErrorMessage = "Communication with failed.\n" +
            "The response contains incorrect data.";

    /**
     * Type 0 is the error packet, which readResponse handles itself on every channel.
     */
    public static final int ERROR_PACKET = 0, ACK_PACKET = 1;
    
    /**
     * Agent packet blocks. Each *_BASE starts a range and specific types are offsets inside it, as
     * CLASS_LIST_ITEM = 100101. BUFFER_SIZE (131072) is twice BUFFER_HALF (65536).
     */
    public static final int
        CLASS_LIST_BASE = 100000,
        CLASS_LIST_ITEM = CLASS_LIST_BASE + 101,

        THREAD_BASE = 100200,

        HEAP_BASE = 100300,

        CPU_BASE = 100400,

        MEMORY_BASE = 100500,

        GC_BASE = 100600,

        SNAPSHOT_BASE = 101000,
        SNAPSHOT_DONE = SNAPSHOT_BASE + 1,

        BUFFER_SIZE = 131072, BUFFER_HALF = 65536,

        PROBE_BASE = 101100,
        FILTER_BASE = 101200,

        ALLOC_BASE = 101300,

        LONG_BASE = 101501,

        TIMER_ITEM = 101601,

        JVMTI_BASE = 101700,

        SAMPLE_BASE = 102300,

        TRACE_BASE = 102400,

        BREAK_BASE = 102600,

        ACTION_BASE = 102700,

        OPTION_BASE = 103300,
        VM_BASE = 103400,
        INSPECT_BASE = 103500,

        BOOT_BASE = 103600,

        HOOK_BASE = 103700,

        HEAP_DUMP_BASE = 103800,

        KILL_BASE = 103900,

        CHECK_BASE = 104005,

        ZONE_BASE = 104100,

        DELEGATE_BASE = 104200,

        MONITOR_BASE = 104300,

        CONTEXT_BASE = 104400,

        VOID_BASE = 104500,

        ERROR_BASE = 104600,

        INSTRUMENT_BASE = 104700,

        INT_BASE = 104800,

        PROPERTY_BASE = 104900,

        ATTACH_BASE = 105000,

        TRY_BASE = 105100,

        REPORT_BASE = 105200
        ;

    // Ping request for the plugin
    public static final int PING_REQUEST = 30000;
    /**
     * Each reply type is its request type + 1. Plugin types stay in 30000–33999, below the agent
     * ranges that start at 100000.
     */
    public static final int PING_RESPONSE = 30001;

    // Class member request for the plugin
    public static final int CLASS_METHOD_REQUEST = 31000;
    public static final int CLASS_METHOD_RESPONSE = 31001;

    // Line number request for the plugin
    public static final int LINE_REQUEST = 33000;
    public static final int LINE_RESPONSE = 33001;

}
