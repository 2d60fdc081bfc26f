/*
 * Supplies random non-negative int nonces from one SecureRandom shared by all callers.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * <p>Random nonces for KDC requests.</p>
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    // A non-negative value, as some KDCs reject negative nonces.
    public static int value() {
        // Masking off the sign bit keeps 31 random bits, so results range from 0 to
        // Integer.MAX_VALUE.
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
