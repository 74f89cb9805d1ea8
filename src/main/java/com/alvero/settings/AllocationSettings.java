/*
 * A plain mutable holder of four public fields, set by the constructor and compared field by
 * field.
 */
package com.alvero.settings;

/**
 * Allocation recording options: record each n-th object, and objects of at least a size.
 */
public final class AllocationSettings {
  /**
   * Each limit pairs a flag with its number, and the number is stored and compared even while its
   * flag is off.
   */
  public boolean recordEachEnabled;
  public int recordEach;
  public boolean sizeLimitEnabled;
  public int sizeLimit;

  public AllocationSettings(boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled, int sizeLimit) {
    this.recordEachEnabled = recordEachEnabled;
    this.recordEach = recordEach;
    this.sizeLimitEnabled = sizeLimitEnabled;
    this.sizeLimit = sizeLimit;
  }

  public boolean equals(Object o) {
    // Null, or any object that is not an AllocationSettings, is never equal.
    if (!(o instanceof AllocationSettings)) return false;
    AllocationSettings s = (AllocationSettings) o;
    return recordEachEnabled == s.recordEachEnabled && recordEach == s.recordEach &&
        sizeLimitEnabled == s.sizeLimitEnabled && sizeLimit == s.sizeLimit;
  }
}
