/*
 * Identifies one authenticator by its millisecond timestamp and its microseconds, with equals and
 * hashCode over both fields so that entries can serve as keys in hash-based collections.
 */
package com.ibm.security.krb5.internal.rcache;

/**
 * One authenticator seen: its time in milliseconds and its microseconds.
 */
public class ReplayEntry {
  public long timestamp;
  public int usec;

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ReplayEntry)) {
      return false;
    }
    ReplayEntry other = (ReplayEntry) o;
    return this.timestamp == other.timestamp && this.usec == other.usec;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit timestamp into 32 bits the way Long.hashCode does, then mixes in usec.
    return (int) (this.timestamp ^ (this.timestamp >>> 32)) * 31 + this.usec;
  }
}
