/*
 * Maps the encryption and checksum type numbers of a wrap token to the two-byte codes in its
 * header, and back. The tables are parallel: SGN_ALG[i] belongs to ENC_TYPES[i] and SEAL_ALG[i] to
 * CKSUM_TYPES[i], so adding an algorithm means adding to both arrays at the same index.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * The algorithms of an RFC 1964 / RFC 4757 token: the encryption type 2 (DES),
 * 4 (RC4-HMAC) or 5 (DES3) fills the SGN_ALG bytes, the checksum type 6, 7 or 8
 * the SEAL_ALG bytes; checksum type 9 stands for the context's algorithm.
 */
class WrapAlgorithms {

    private static final byte[][] SGN_ALG = {
        {0x00, 0x00}, {0x11, 0x00}, {0x04, 0x00}
    };
    private static final int[] ENC_TYPES = {2, 4, 5};

    private static final byte[][] SEAL_ALG = {
        {0x00, 0x00}, {0x10, 0x00}, {0x02, 0x00}, Krb5MechBase.NEG_PAIR_BYTES
    };
    private static final int[] CKSUM_TYPES = {6, 7, 8, 9};

    private final int encType;
    private final int cksumType;

    WrapAlgorithms(int encType, int cksumType) {
        this.encType = encType;
        this.cksumType = cksumType;
    }

    int getEncryptionType() {
        return encType;
    }

    int getChecksumType() {
        return cksumType;
    }

    byte[] encodeEncryptionType() throws GSSException {
        // Cloned so callers cannot change the shared table; an encryption type outside ENC_TYPES
        // fails with BAD_QOP.
        return SGN_ALG[indexOf(ENC_TYPES, encType)].clone();
    }

    byte[] encodeChecksumType() throws GSSException {
        // The context's algorithm is the one paired with the encryption type
        int index = cksumType == 9 ? indexOf(ENC_TYPES, encType) : indexOf(CKSUM_TYPES, cksumType);
        return SEAL_ALG[index].clone();
    }

    static int decodeEncryptionType(byte[] bytes) throws GSSException {
        return ENC_TYPES[indexOf(SGN_ALG, bytes)];
    }

    static int decodeChecksumType(byte[] bytes) throws GSSException {
        // Bytes equal to Krb5MechBase.NEG_PAIR_BYTES decode to checksum type 9.
        return CKSUM_TYPES[indexOf(SEAL_ALG, bytes)];
    }

    private static int indexOf(int[] types, int type) throws GSSException {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type)
                return i;
        }
        // Encoding side: an unknown type number is reported as BAD_QOP.
        throw new GSSException(GSSException.BAD_QOP);
    }

    private static int indexOf(byte[][] codes, byte[] bytes) throws GSSException {
        for (int i = 0; i < codes.length; i++) {
            if (Arrays.equals(codes[i], bytes))
                return i;
        }
        // Decoding side: received bytes that match no entry, including bytes of another length,
        // make the token DEFECTIVE_TOKEN.
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }

    @Override
    public String toString() {
        return encType + "/" + cksumType;
    }
}
