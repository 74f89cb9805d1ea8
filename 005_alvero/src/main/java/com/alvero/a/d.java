package com.alvero.a;

import com.alvero.util.Preconditions;

/**
 * Preconditions under the name ProfileServerTask (010) uses.
 */
public final class d {
  public static void if_(Object[] array) {
    Preconditions.checkNoNullElements(array);
  }

  public static void a(boolean statement) {
    Preconditions.check(statement);
  }
}
