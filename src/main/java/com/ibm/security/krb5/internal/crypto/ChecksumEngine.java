/*
 * Wraps one checksum type number chosen by getInstance and computes or verifies checksums for it.
 * getInstance accepts every type that Checksum lists. However, only RSA-MD5 gives an unkeyed
 * checksum and only the three HMAC-SHA1 types give keyed ones; the others throw when used, and
 * isSupported lets a caller check beforehand. Keyed checksums leave key derivation and the HMAC to
 * the encryption type classes of this package.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * <p>Computes and checks the checksum of one checksum type. Of the types
 * that Checksum names, RSA-MD5 and the keyed HMAC-SHA1 types of the
 * simplified profile (RFC 3961, 3962) are computed here.</p>
 */
public class ChecksumEngine {

    private final int type;

    private ChecksumEngine(int type) {
        this.type = type;
    }

    /**
     * @throws  KdcErrException if Checksum does not name the type
     */
    public static ChecksumEngine getInstance(int cksumType) throws KdcErrException {
        // Types outside this list fail with code 15 before any instance exists.
        switch (cksumType) {
        case Checksum.CKSUMTYPE_CRC32:
        case Checksum.CKSUMTYPE_RSA_MD4:
        case Checksum.CKSUMTYPE_RSA_MD4_DES:
        case Checksum.CKSUMTYPE_DES_MAC:
        case Checksum.CKSUMTYPE_DES_MAC_K:
        case Checksum.CKSUMTYPE_RSA_MD4_DES_K:
        case Checksum.CKSUMTYPE_RSA_MD5:
        case Checksum.CKSUMTYPE_RSA_MD5_DES:
        case Checksum.CKSUMTYPE_HMAC_SHA1_DES3:
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128:
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256:
        case Checksum.CKSUMTYPE_HMAC_MD5:
            return new ChecksumEngine(cksumType);
        default:
            throw new KdcErrException(15);
        }
    }

    public boolean isSupported() {
        // True for exactly the types that some calculate method handles.
        return type == Checksum.CKSUMTYPE_RSA_MD5 || isKeyDerived();
    }

    private boolean isKeyDerived() {
        return type == Checksum.CKSUMTYPE_HMAC_SHA1_DES3 || type == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128
            || type == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256;
    }

    // The unkeyed checksum of the first size bytes of data.
    public byte[] calculateChecksum(byte[] data, int size) throws KdcErrException, KrbCryptoException {
        if (type != Checksum.CKSUMTYPE_RSA_MD5) {
            throw new KdcErrException(50);
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Only the first size bytes are digested, so size must not exceed data.length.
            md5.update(data, 0, size);
            return md5.digest();
        } catch (Exception e) {
            // Any failure, including a missing MD5 provider, becomes a KrbCryptoException.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    // No keyed type without a key usage is computed here.
    public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key) throws KrbApErrException {
        // Always fails with code 50, so the four-argument verifyKeyedChecksum never returns
        // normally.
        throw new KrbApErrException(50);
    }

    /**
     * <p>The keyed checksum: HMAC-SHA1 under the key derived from the base
     * key and the usage with 0x99, truncated to 12 bytes for AES.</p>
     */
    public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException {
        if (!isKeyDerived()) {
            throw new KrbApErrException(50);
        }
        // Copying the first size bytes lets the HMAC helpers take a whole array.
        byte[] input = Arrays.copyOf(data, size);
        // The derivation constant is the usage as four big-endian bytes followed by 0x99; for
        // example, usage 3 gives 00 00 00 03 99.
        byte[] constant = {(byte) (usage >>> 24), (byte) (usage >>> 16), (byte) (usage >>> 8), (byte) usage, (byte) 0x99};
        if (type == Checksum.CKSUMTYPE_HMAC_SHA1_DES3) {
            return Des3EType.hmacSha1(input, Des3EType.deriveKey(key, constant));
        } else if (type == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128) {
            return Aes128CtsHmacSha1.hmacSha1Truncated(input, Aes128CtsHmacSha1.deriveKeyDk(key, constant));
        }
        // Only the AES-256 type reaches this line, because isKeyDerived already ruled out all but
        // three types.
        return Aes256CtsEtype.hmacSha1Truncated(input, Aes256CtsEtype.deriveKey(key, constant));
    }

    public boolean verifyKeyedChecksum(byte[] data, int size, byte[] key, byte[] cksum) throws KrbApErrException {
        return isChecksumEqual(calculateKeyedChecksum(data, size, key), cksum);
    }

    public boolean verifyKeyedChecksum(byte[] data, int size, byte[] key, int usage, byte[] cksum)
        throws KrbApErrException, KrbCryptoException {
        // Recomputes the checksum with the same key and usage and compares it with the one given.
        return isChecksumEqual(calculateKeyedChecksum(data, size, key, usage), cksum);
    }

    public boolean isChecksumEqual(byte[] cksum1, byte[] cksum2) {
        // Equal only when both arrays have the same length and the same bytes.
        return MessageDigest.isEqual(cksum1, cksum2);
    }
}
