package com.alvero.util;

/**
 * Common conditions checks.
 */
public final class Preconditions {
  private Preconditions() {}

  public static void checkNull(Object x) {
    if (x != null) throw new IllegalArgumentException("value should be null");
  }

  public static void checkNotNull(Object x) {
    if (x == null) throw new IllegalArgumentException("value cannot be null");
  }

  /**
   * The scan runs from the end, so the highest null index is the one reported.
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

  public static void checkFalse(boolean x) {
    if (x) throw new IllegalArgumentException("assertion failed");
  }
}
