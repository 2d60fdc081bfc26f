/*
 * Keeps a sequence-number counter whose methods are all synchronized, so threads sharing one
 * instance see a consistent value.
 */
package com.ibm.security.krb5.internal;

/**
 * The sequence number of the next message of a security context.
 */
public class LocalSeqNumber {

    private int lastSeqNumber;

    public LocalSeqNumber() {
    }

    public LocalSeqNumber(int start) {
        init(start);
    }

    public synchronized void init(int start) {
        lastSeqNumber = start;
    }

    public synchronized int current() {
        return lastSeqNumber;
    }

    public synchronized int step() {
        // Increments first and returns the new value, for example 6 after init(5);
        // Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        return ++lastSeqNumber;
    }
}
