/*
 * Builds DER encodings in memory: each put method writes a complete tag, length and value, and the
 * buffer's bytes are the result. Nested structures are made by writing members into a separate
 * DerOutputStream and passing it to write(tag, body), which wraps those bytes and resets that
 * body.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Collects DER-encoded values.
 */
public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
	}

	/**
	 * Uses the short form below 128. Otherwise it writes 0x80 plus the number of length octets,
	 * then those octets, so 300 becomes 0x82 0x01 0x2C.
	 */
	static void writeLength(OutputStream out, int length) throws IOException {
		if (length < 0x80) {
			out.write(length);
			return;
		}
		int count = 0;
		// Counts the octets the length needs by shifting out one byte at a time.
		for (int l = length; l != 0; l >>>= 8)
			count++;
		out.write(0x80 | count);
		// Emits the octets most significant first; write(int) keeps only the low eight bits of
		// each shifted value.
		for (int i = count - 1; i >= 0; i--)
			out.write(length >>> (8 * i));
	}

	public void putLength(int length) throws IOException {
		writeLength(this, length);
	}

	/** Writes the tag, the length of the body and the body. */
	public void write(byte tag, byte[] body) throws IOException {
		// write(int) keeps the low eight bits of the byte tag, so tags above 0x7F, such as context
		// tags, come out unchanged.
		write(tag);
		putLength(body.length);
		write(body);
	}

	/** Writes the tag, the length of the body and the body, and empties the body for reuse. */
	public void write(byte tag, DerOutputStream body) throws IOException {
		write(tag, body.toByteArray());
		// The reset lets the caller fill the same body again for the next value.
		body.reset();
	}

	public void putDerValue(DerValue value) throws IOException {
		write(value.toByteArray());
	}

	public void putInteger(int i) throws IOException {
		putInteger(BigInteger.valueOf(i));
	}

	public void putInteger(BigInteger i) throws IOException {
		// BigInteger.toByteArray gives the minimal two's-complement form DER needs, so 128 is
		// encoded as 0x00 0x80 and -1 as 0xFF.
		write(DerValue.tag_Integer, i.toByteArray());
	}

	/** null writes an empty OCTET STRING. */
	public void putOctetString(byte[] octets) throws IOException {
		write(DerValue.tag_OctetString, octets == null ? new byte[0] : octets);
	}

	public void putBoolean(boolean b) throws IOException {
		// True is encoded as 0xFF, as DER requires.
		write(DerValue.tag_Boolean, new byte[] { (byte) (b ? 0xFF : 0) });
	}

	public void putIA5String(String s) throws IOException {
		write(DerValue.tag_IA5String, s.getBytes(StandardCharsets.US_ASCII));
	}

	public void putGeneralString(String s) throws IOException {
		write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
	}

	public void putGeneralizedTime(String s) throws IOException {
		write(DerValue.tag_GeneralizedTime, s.getBytes(StandardCharsets.US_ASCII));
	}

	/** A BIT STRING of the given bits, the first one the most significant. */
	public void putBitString(boolean[] bits) throws IOException {
		byte[] body = new byte[1 + (bits.length + 7) / 8];
		// The first octet counts the unused low bits of the last octet: 10 bits need 2 content
		// octets and leave 6 bits unused, giving 0x06.
		body[0] = (byte) ((8 - bits.length % 8) % 8);
		// Bit i goes into the most significant free position, the reverse of BitArray's order
		// within a byte.
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				body[1 + i / 8] |= (byte) (0x80 >> (i % 8));
		write(DerValue.tag_BitString, body);
	}

	public void putOID(Oid oid) throws IOException {
		try {
			// Oid.getDER already includes the tag and the length, so its bytes are written as they
			// are.
			write(oid.getDER());
		} catch (GSSException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void putSequence(DerValue[] values) throws IOException {
		DerOutputStream body = new DerOutputStream();
		for (DerValue v : values)
			body.putDerValue(v);
		write(DerValue.tag_Sequence, body);
	}
}
