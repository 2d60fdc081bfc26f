/*
 * Exposes an EncryptionKey through the java.security.Key interface.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.Key;

/**
 * The session key of an established context, as returned by
 * inquireSecContext; the algorithm is the key's encryption type number.
 */
public class SessionKeyInfo implements Key {

    private final EncryptionKey key;

    public SessionKeyInfo(EncryptionKey key) {
        this.key = key;
    }

    @Override
    public String getAlgorithm() {
        // The encryption type number as decimal text; for example, type 18 becomes "18".
        return Integer.toString(key.getEType());
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        // Cloned, so a caller who changes the returned array cannot change the bytes that the
        // EncryptionKey returned.
        return key.getBytes().clone();
    }
}
