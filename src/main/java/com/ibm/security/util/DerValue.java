/*
 * Represents one DER value as a one-octet tag and its raw contents, either parsed from a
 * DerInputStream or built from a tag and bytes. The typed getters check the tag and then interpret
 * the contents. toByteArray re-encodes the value with DerOutputStream's length rule, so a parsed
 * value whose length was minimally encoded comes back as the same bytes.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * One DER-encoded value: an identifier octet, a length and the contents.
 */
public class DerValue {

	public static final byte TAG_UNIVERSAL = (byte) 0x00;
	public static final byte TAG_APPLICATION = (byte) 0x40;
	public static final byte TAG_CONTEXT = (byte) 0x80;

	public static final byte tag_Boolean = 0x01;
	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_Enumerated = 0x0A;
	public static final byte tag_GeneralString = 0x1B;
	public static final byte tag_IA5String = 0x16;
	public static final byte tag_GeneralizedTime = 0x18;
	public static final byte tag_Sequence = 0x30;

	private final byte tag;
	private final byte[] contents;
	private DerInputStream data;

	public DerValue(byte tag, byte[] contents) {
		this.tag = tag;
		// Both constructors keep their own array, and null becomes an empty array, so changes to
		// the caller's array do not affect the value.
		this.contents = contents == null ? new byte[0] : contents.clone();
	}

	/** Parses the single value that the encoding holds. */
	public DerValue(byte[] encoding) throws IOException {
		this(new DerInputStream(encoding));
	}

	DerValue(DerInputStream in) throws IOException {
		// The identifier is taken as a single octet, and the length must fit within the stream's
		// remaining data.
		tag = (byte) in.readByte();
		int length = in.readLength();
		contents = in.readBytes(length);
	}

	public static byte createTag(byte tagClass, boolean constructed, byte number) {
		// ORs together the class, the number and, for constructed values, 0x20, so
		// createTag(TAG_CONTEXT, true, (byte) 1) gives 0xA1.
		byte tag = (byte) (tagClass | number);
		if (constructed)
			tag |= 0x20;
		return tag;
	}

	public byte getTag() {
		return tag;
	}

	/** The contents as a stream; every call returns the same stream. */
	public DerInputStream getData() {
		// The stream is created on first use and cached, so reads through it advance one shared
		// position, and a second reader sees only what the first one left.
		if (data == null)
			data = new DerInputStream(contents);
		return data;
	}

	public byte[] getDataBytes() {
		return contents.clone();
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		DerOutputStream.writeLength(out, contents.length);
		out.write(contents);
		return out.toByteArray();
	}

	public Oid getOID() throws IOException {
		if (tag != tag_ObjectId)
			throw new IOException("DerValue.getOID, not an OID " + tag);
		try {
			// Oid's byte-array constructor takes the full DER encoding, so the tag and length are
			// put back on.
			return new Oid(toByteArray());
		} catch (GSSException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int getInteger() throws IOException {
		return getBigInteger().intValue();
	}

	public java.math.BigInteger getBigInteger() throws IOException {
		// ENUMERATED shares the INTEGER encoding, so both are accepted; empty contents are
		// rejected because they hold no value.
		if ((tag != tag_Integer && tag != tag_Enumerated) || contents.length == 0)
			throw new IOException("DerValue.getBigInteger, not an INTEGER " + tag);
		// The contents are two's complement, which is the form BigInteger(byte[]) expects.
		return new java.math.BigInteger(contents);
	}

	public byte[] getOctetString() throws IOException {
		if (tag != tag_OctetString)
			throw new IOException("DerValue.getOctetString, not an OCTET STRING " + tag);
		return contents.clone();
	}

	/** The bits of a BIT STRING, most significant bit of the first octet first. */
	public boolean[] getBitString() throws IOException {
		if (tag != tag_BitString || contents.length == 0)
			throw new IOException("DerValue.getBitString, not a BIT STRING " + tag);
		// The first octet gives the number of unused bits at the end, so contents 0x06 0xA0 0x40
		// hold 16 - 6 = 10 bits, 1010000001.
		int bits = (contents.length - 1) * 8 - (contents[0] & 0xFF);
		if (bits < 0)
			throw new IOException("DerValue.getBitString, bad unused bit count");
		boolean[] result = new boolean[bits];
		for (int i = 0; i < bits; i++)
			result[i] = (contents[1 + i / 8] & (0x80 >> (i % 8))) != 0;
		return result;
	}

	public String getAsString() throws IOException {
		// ISO-8859-1 maps each byte to the char of the same value, so no byte is lost or rejected.
		return new String(contents, "ISO-8859-1");
	}
}
