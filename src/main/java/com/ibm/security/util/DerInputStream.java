/*
 * Parses a run of DER values from a private copy of a byte array, with pos as the read cursor that
 * getDerValue and the typed getters advance. Each DerValue reads its own identifier, length and
 * contents through readByte, readLength and readBytes. getSequence reopens the contents of a
 * SEQUENCE as a new stream to read its members.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream {

	private final byte[] buf;
	private int pos;

	public DerInputStream(byte[] data) {
		this(data, 0, data.length);
	}

	public DerInputStream(byte[] data, int offset, int length) {
		// The copy keeps later changes to the caller's array from affecting parsing.
		buf = new byte[length];
		System.arraycopy(data, offset, buf, 0, length);
	}

	public DerValue getDerValue() throws IOException {
		return new DerValue(this);
	}

	/** The next identifier octet, left unread. */
	public int peekByte() throws IOException {
		if (pos >= buf.length)
			throw new IOException("DerInputStream.peekByte, end of data");
		return buf[pos] & 0xFF;
	}

	public int available() {
		return buf.length - pos;
	}

	public BigInteger getBigInteger() throws IOException {
		return getDerValue().getBigInteger();
	}

	public int getInteger() throws IOException {
		return getDerValue().getInteger();
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}

	public DerValue[] getSequence() throws IOException {
		DerValue seq = getDerValue();
		if (seq.getTag() != DerValue.tag_Sequence)
			throw new IOException("DerInputStream.getSequence, not a SEQUENCE " + seq.getTag());
		java.util.List<DerValue> values = new java.util.ArrayList<>();
		DerInputStream in = seq.getData();
		// Members are read until the SEQUENCE contents are used up, so an empty SEQUENCE gives an
		// empty array.
		while (in.available() > 0)
			values.add(in.getDerValue());
		return values.toArray(new DerValue[0]);
	}

	int readByte() throws IOException {
		if (pos >= buf.length)
			throw new IOException("DerInputStream, end of data");
		return buf[pos++] & 0xFF;
	}

	int readLength() throws IOException {
		int first = readByte();
		if (first < 0x80)
			return first;
		// In the long form the low seven bits give how many length octets follow, so 0x82 0x01
		// 0x00 means 256. Zero octets (indefinite length) and more than four octets are rejected.
		int count = first & 0x7F;
		if (count == 0 || count > 4)
			throw new IOException("DerInputStream, unsupported length form " + first);
		int length = 0;
		for (int i = 0; i < count; i++)
			length = (length << 8) | readByte();
		// A four-octet length with its top bit set overflows to a negative value and is rejected,
		// as is any length beyond the remaining data.
		if (length < 0 || length > available())
			throw new IOException("DerInputStream, length " + length + " past end of data");
		return length;
	}

	byte[] readBytes(int length) throws IOException {
		// Short-form lengths are not checked by readLength, so this is where they are bounded.
		if (length > available())
			throw new IOException("DerInputStream, length " + length + " past end of data");
		byte[] out = new byte[length];
		System.arraycopy(buf, pos, out, 0, length);
		pos += length;
		return out;
	}
}
