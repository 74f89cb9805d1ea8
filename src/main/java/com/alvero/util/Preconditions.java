/*
 * Argument and state checks that throw unchecked exceptions with short messages, so they run
 * whether or not the -ea flag is given. Every failing check throws IllegalArgumentException except
 * fail.
 */
package com.alvero.util;

/** Runtime assertions which throw unchecked exceptions, not {@code AssertionError}. */
public final class Preconditions {
    private Preconditions() {}

    public static void checkNull(final Object value) {
        if (value != null) {
            throw new IllegalArgumentException("value should be null");
        }
    }

    public static void checkNotNull(final Object value) {
        if (value == null) {
            throw new IllegalArgumentException("value cannot be null");
        }
    }

    /**
     * Scans from the last index down, so the message names the highest null index: {a, null, null}
     * reports "null at 2; length=3". A null array fails earlier, in checkNotNull.
     */
    public static void checkNoNullElements(final Object[] array) {
        checkNotNull(array);
        for (int i = array.length - 1; i >= 0; --i) {
            if (array[i] == null) {
                throw new IllegalArgumentException("array contains null at " + i + "; length=" + array.length);
            }
        }
    }

    /**
     * This is the only method here that throws IllegalStateException, and it throws
     * unconditionally, for code paths that must not be reached.
     */
    public static void fail() {
        throw new IllegalStateException("assertion failed");
    }

    public static void check(final boolean statement) {
        if (!statement) {
            throw new IllegalArgumentException("assertion failed");
        }
    }

    public static void checkFalse(final boolean statement) {
        if (statement) {
            throw new IllegalArgumentException("assertion failed");
        }
    }

    public static void checkEqualsInt(final int actual, final int expected) {
        if (actual != expected) {
            throw new IllegalArgumentException("assertion failed: " + actual + " != " + expected);
        }
    }

    public static void checkEqualsLong(final long actual, final long expected) {
        if (actual != expected) {
            throw new IllegalArgumentException("assertion failed: " + actual + " != " + expected);
        }
    }

    /**
     * Uses !=, so NaN never passes, even against NaN, while 0.0 and -0.0 count as equal.
     */
    public static void checkEqualsDouble(final double actual, final double expected) {
        if (actual != expected) {
            throw new IllegalArgumentException("assertion failed: " + actual + " != " + expected);
        }
    }

    /**
     * Same NaN and signed-zero behaviour as checkEqualsDouble.
     */
    public static void checkEqualsFloat(final float actual, final float expected) {
        if (actual != expected) {
            throw new IllegalArgumentException("assertion failed: " + actual + " != " + expected);
        }
    }

    public static void checkEqualsBoolean(final boolean actual, final boolean expected) {
        if (actual != expected) {
            throw new IllegalArgumentException("assertion failed: " + actual + " != " + expected);
        }
    }

    /**
     * Null-safe: two nulls are equal and one null is not; otherwise the first object's equals
     * decides.
     */
    private static boolean objectsEqual(final Object object1, final Object object2) {
        if ((object1 == null) || (object2 == null)) {
            return (object1 == object2);
        }
        return object1.equals(object2);
    }

    /**
     * The message is built by string concatenation, so a null value shows as null.
     */
    public static void checkEqualsObject(final Object actual, final Object expected) {
        if (!objectsEqual(actual, expected)) {
            throw new IllegalArgumentException("assertion failed: " + actual + " != " + expected);
        }
    }

    /**
     * Same scan and message as checkNoNullElements.
     */
    public static void checkElementsNotNull(Object[] array) {
        checkNotNull(array);
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] == null) {
                throw new IllegalArgumentException("array contains null at " + i +
                    "; length=" + array.length);
            }
        }
    }

    public static void checkTrue(boolean x) {
        if (!x) throw new IllegalArgumentException("assertion failed");
    }
}
