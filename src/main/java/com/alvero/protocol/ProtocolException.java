/*
 * Unchecked exception for protocol failures, carrying a user-facing message, an optional cause and
 * an optional recovery action. As a RuntimeException it passes through methods that declare only
 * IOException.
 */
package com.alvero.protocol;

import com.alvero.util.Assertions;

public class ProtocolException extends RuntimeException {
    /**
     * Held in its own field and returned by the overriding getCause, fixed at construction.
     */
    private final Throwable cause;
    private final Runnable recovery;

    public ProtocolException(String message) {
        this(message, null, null);
    }


    public ProtocolException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public ProtocolException(String message, Throwable cause, Runnable recovery) {
        super(message);
        Assertions.requireNonNull(message);
        this.cause = cause;
        this.recovery = recovery;
    }

    /**
     * The details become a nested ProtocolException used as the cause, so getMessage gives the
     * summary and getCause().getMessage() the technical detail.
     */
    public ProtocolException(String message, String details) {
        this(message, new ProtocolException(details), null);
    }

    @Override
    public final Throwable getCause() {
        return cause;
    }

    public final Runnable getRecovery() {
        return recovery;
    }

    public String getDetails() {
        return null;
    }
}
