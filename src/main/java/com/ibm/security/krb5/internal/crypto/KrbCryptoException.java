/*
 * Signals a failed encryption or checksum step as a KrbException whose first argument is always
 * this class's name, built from either a message with its literal flag or a key with arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * <p>An error in an encryption or checksum operation.</p>
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message, boolean literal) {
        super(KrbCryptoException.class.getName(), message, literal);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(KrbCryptoException.class.getName(), key, args);
    }
}
