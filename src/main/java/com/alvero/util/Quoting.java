package com.alvero.util;

import com.alvero.agent.AgentPathBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Quotes a value for the agent options list, where commas and spaces would split it: the agent
 * path builder's quoting, "YJPQUOTED" and the hex of the value's UTF-8 bytes.
 */
public final class Quoting {

    @NotNull
    public static String quote(@NotNull String value) {
        // The format is whatever AgentPathBuilder.quote produces, and this method adds nothing to
        // it.
        return AgentPathBuilder.quote(value);
    }
}
