/*
 * Stretches or shrinks a byte string to a fixed length by the n-fold rule. Each output bit is
 * computed directly from the input rather than by building the repeated, rotated string. The input
 * array is kept as given, and fold may be called for any number of sizes.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * <p>The n-fold operation of RFC 3961 section 5.1: the input is repeated,
 * each copy rotated 13 bits further to the right, up to the least common
 * multiple of the input and output lengths, and the output-sized blocks are
 * added with ones' complement addition.</p>
 */
public final class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input;
    }

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * <p>Folds the input to the given number of bytes. An empty input
     * folds to zeros.</p>
     *
     * @param   size    The output length in bytes
     */
    public byte[] fold(int size) {
        byte[] out = new byte[size];
        int length = input.length;
        // Empty input has no bits to rotate, and the modulo by length below would otherwise divide
        // by zero.
        if (length == 0) {
            return out;
        }
        // Euclid's algorithm leaves the greatest common divisor in a. For size 8 and a 6-byte
        // input it gives 2, so lcm is 8 / 2 * 6 = 24 and three 8-byte blocks are summed.
        int a = size, b = length;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        int lcm = size / a * length;
        int bits = length * 8;

        for (int block = 0; block < lcm; block += size) {
            int carry = 0;
            // Bytes are added from the last to the first, so the carry moves toward the most
            // significant byte, as in big-endian addition.
            for (int i = size - 1; i >= 0; i--) {
                int pos = block + i;
                // byte pos of the repeated input, copy k rotated right by 13k bits
                int start = ((pos % length) * 8 - 13 * (pos / length) % bits + bits) % bits;
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    // Wrapping modulo bits lets a byte that starts near the end of the input take
                    // its remaining bits from the input's first byte.
                    int src = (start + bit) % bits;
                    value = (value << 1) | ((input[src >> 3] >> (7 - (src & 7))) & 1);
                }
                carry += (out[i] & 0xFF) + value;
                out[i] = (byte) carry;
                carry >>>= 8;
            }
            // end-around carry
            for (int i = size - 1; i >= 0 && carry != 0; i--) {
                // The carry out of the most significant byte is added back starting at the least
                // significant one, and the loop stops as soon as it is absorbed.
                carry += out[i] & 0xFF;
                out[i] = (byte) carry;
                carry >>>= 8;
            }
        }
        return out;
    }
}
