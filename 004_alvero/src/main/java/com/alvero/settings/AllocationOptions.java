package com.alvero.settings;

/**
 * Allocation recording settings: record each n-th object, and each object of at least sizeLimit
 * bytes.
 */
public final class AllocationOptions {
  public boolean recordEachEnabled;
  public int recordEach;
  public boolean sizeLimitEnabled;
  public int sizeLimit;

  public AllocationOptions(boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled, int sizeLimit) {
    this.recordEachEnabled = recordEachEnabled;
    this.recordEach = recordEach;
    this.sizeLimitEnabled = sizeLimitEnabled;
    this.sizeLimit = sizeLimit;
  }

  public boolean equals(Object o) {
    if (!(o instanceof AllocationOptions)) return false;
    AllocationOptions other = (AllocationOptions) o;
    return recordEachEnabled == other.recordEachEnabled && recordEach == other.recordEach &&
        sizeLimitEnabled == other.sizeLimitEnabled && sizeLimit == other.sizeLimit;
  }
}
