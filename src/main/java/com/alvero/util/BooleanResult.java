package com.alvero.util;

/**
 * A result that a task running elsewhere sets, read by the caller once the task is done.
 */
public final class BooleanResult {
    /**
     * volatile makes a value set on one thread visible to get on another without locking.
     */
    private volatile boolean value;

    public void set(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
