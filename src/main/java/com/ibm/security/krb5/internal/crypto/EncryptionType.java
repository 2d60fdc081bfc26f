/*
 * Defines what each encryption type supplies: sizes, key facts, a checksum, and encryption and
 * decryption with or without an initial vector and key usage. It also maps type numbers to
 * instances and to names. Only numbers 16, 17 and 18 have classes here, while getName also knows
 * the DES and RC4 numbers, so a named type can still fail in getInstance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * <p>The base of the encryption types (RFC 3961). The plain text of a
 * decryption is read back from decryptedData(), so an instance serves
 * one operation at a time.</p>
 */
public abstract class EncryptionType {

    /**
     * <p>Returns a new instance of the class for the encryption type.</p>
     *
     * @param   etype   The encryption type number
     *
     * @throws  KdcErrException if the type has no class here
     */
    public static EncryptionType getInstance(int etype) throws KdcErrException {
        // Each call makes a new instance, so callers never share decryption state through this
        // method.
        switch (etype) {
        case 16:
            return new Des3EType();
        case 17:
            return new Aes128CtsHmacSha1();
        case 18:
            return new Aes256CtsEtype();
        default:
            // Any other number, including the DES types that getName knows, fails with code 14.
            throw new KdcErrException(14);
        }
    }

    // The name of the encryption type (RFC 3961, 3962, 4757).
    public static String getName(int etype) {
        // Unknown numbers give the name unknown instead of failing.
        switch (etype) {
        case 1:
            return "des-cbc-crc";
        case 2:
            return "des-cbc-md4";
        case 3:
            return "des-cbc-md5";
        case 16:
            return "des3-cbc-sha1-kd";
        case 17:
            return "aes128-cts-hmac-sha1-96";
        case 18:
            return "aes256-cts-hmac-sha1-96";
        case 23:
            return "rc4-hmac";
        case 24:
            return "rc4-hmac-exp";
        default:
            return "unknown";
        }
    }

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract int keyType();

    public abstract int keySize();

    /**
     * Meaningful only after a decrypt call on the same instance.
     */
    public abstract byte[] decryptedData(byte[] data);

    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException;
}
