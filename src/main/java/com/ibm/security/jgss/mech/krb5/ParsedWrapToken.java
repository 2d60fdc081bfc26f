/*
 * Holds the fields of a received wrap token as final values; the byte arrays are stored as passed,
 * not copied, and encType and cksumType are the numbers that WrapAlgorithms decodes.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 / RFC 4757 wrap token.
 */
class ParsedWrapToken {

    final int encType;
    final int cksumType;
    final byte[] header;
    final byte[] sndSeq;
    final byte[] checksum;
    final byte[] data;

    ParsedWrapToken(int encType, int cksumType, byte[] header, byte[] sndSeq, byte[] checksum, byte[] data) {
        this.encType = encType;
        this.cksumType = cksumType;
        this.header = header;
        this.sndSeq = sndSeq;
        this.checksum = checksum;
        this.data = data;
    }
}
