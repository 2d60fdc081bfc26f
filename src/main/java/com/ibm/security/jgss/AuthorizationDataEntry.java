/*
 * Holds a type code and its bytes as given. The array is copied neither on construction nor by
 * getData, so callers share it.
 */
package com.ibm.security.jgss;

/**
 * One authorization data element (RFC 4120 section 5.2.6) of the ticket a
 * context was established with.
 */
public final class AuthorizationDataEntry {

    private final int type;
    private final byte[] data;

    public AuthorizationDataEntry(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
