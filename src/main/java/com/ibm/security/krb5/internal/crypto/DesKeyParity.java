/*
 * Changes eight key bytes in place, starting at offset, so the array needs at least offset plus
 * eight bytes.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * <p>Sets the DES key parity: the low bit of each of the eight bytes is
 * chosen so that the byte holds an odd number of one bits.</p>
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xFE;
            // 0x00 has no one bits and becomes 0x01, while 0x03 becomes 0x02.
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
