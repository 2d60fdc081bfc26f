/*
 * Fills a new array of the requested size from one shared SecureRandom; a size of zero gives an
 * empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * <p>Random bytes, as confounders and keys.</p>
 */
public final class Confounder {

    private static final SecureRandom random = new SecureRandom();

    private Confounder() {
    }

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
