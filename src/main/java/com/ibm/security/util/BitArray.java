/*
 * Stores a fixed number of bits packed into bytes, least significant bit first within each byte,
 * and hands out copies of the packed bytes.
 */
package com.ibm.security.util;

/**
 * A fixed number of bits; bit i of the array is the value 1 << (i % 8) of byte i / 8.
 */
public class BitArray {

	private final byte[] bytes;
	private final int length;

	public BitArray(int length) {
		if (length < 0)
			throw new IllegalArgumentException("Negative length for BitArray");
		this.length = length;
		// Rounds up to whole bytes: 10 bits need 2 bytes, and the top 6 bits of the second byte
		// are never set.
		bytes = new byte[(length + 7) / 8];
	}

	public void set(int index, boolean value) {
		if (index < 0 || index >= length)
			throw new ArrayIndexOutOfBoundsException(index);
		if (value)
			bytes[index / 8] |= (byte) (1 << (index % 8));
		else
			bytes[index / 8] &= (byte) ~(1 << (index % 8));
	}

	public byte[] toByteArray() {
		// Returns a copy, so changes to the result do not affect this array.
		return bytes.clone();
	}
}
