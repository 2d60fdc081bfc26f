/*
 * Checks the DER helpers: tag octets built from class, form and number, the long length form,
 * reading nested values through streams, and the bit order of bit strings against BitArray.
 */
package com.ibm.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;

import org.ietf.jgss.Oid;
import org.junit.Test;

public class DerTest {

	@Test
	public void tagsCombineClassFormAndNumber() {
		// Context class 0x80 plus constructed bit 0x20 plus number 3 gives 0xA3; application 0x40,
		// plus 0x20, plus 30 gives 0x7E.
		assertEquals((byte) 0xA3, DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3));
		assertEquals((byte) 0x7E, DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 30));
		// callers that pass a whole context tag as the number get the same octet
		assertEquals((byte) 0xAC, DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0xAC));
	}

	@Test
	public void longLengthsRoundTrip() throws IOException {
		byte[] body = new byte[300];
		body[299] = 7;
		DerOutputStream out = new DerOutputStream();
		out.putOctetString(body);
		byte[] enc = out.toByteArray();
		// A 300 byte body needs the long form: 0x82 says two length octets follow, and 0x01 0x2C
		// is 300.
		assertArrayEquals(new byte[] { 0x04, (byte) 0x82, 0x01, 0x2C }, java.util.Arrays.copyOf(enc, 4));
		assertArrayEquals(body, new DerValue(enc).getOctetString());

		byte[] truncated = java.util.Arrays.copyOf(enc, 100);
		try {
			// The header claims 300 body bytes, but only 96 follow, so parsing must fail.
			new DerValue(truncated);
			fail("a length past the data was accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void nestedSequenceIsReadThroughOneStream() throws Exception {
		DerOutputStream inner = new DerOutputStream();
		inner.putInteger(5);
		inner.putInteger(new BigInteger("-129"));
		DerOutputStream field = new DerOutputStream();
		field.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), inner);
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, field);
		seq.putOID(new Oid("1.2.840.113554.1.2.2"));

		DerInputStream top = new DerInputStream(seq.toByteArray());
		DerValue sequence = top.getDerValue();
		assertEquals(48, sequence.getTag());
		// Each getData() call below continues the same stream: the two integers are read one after
		// another, and the available() checks show both levels fully consumed.
		DerValue tagged = sequence.getData().getDerValue();
		// The low five bits keep the tag number and drop the class and form bits.
		assertEquals(0, tagged.getTag() & 0x1F);
		// peekByte shows the INTEGER tag without consuming it.
		assertEquals(0x02, tagged.getData().peekByte());
		assertEquals(5, tagged.getData().getBigInteger().intValue());
		assertEquals(-129, tagged.getData().getBigInteger().intValue());
		assertEquals(0, tagged.getData().available());
		assertEquals(0, sequence.getData().available());
		assertEquals(new Oid("1.2.840.113554.1.2.2"), top.getDerValue().getOID());
	}

	@Test
	public void bitStringAndBitArrayOrder() throws IOException {
		DerOutputStream out = new DerOutputStream();
		out.putBitString(new boolean[] { true, false, true });
		byte[] enc = out.toByteArray();
		// 0x05 counts the unused trailing bits, and 0xA0 holds true, false, true from the most
		// significant bit down.
		assertArrayEquals(new byte[] { 0x03, 0x02, 0x05, (byte) 0xA0 }, enc);
		boolean[] bits = new DerValue(enc).getBitString();
		assertEquals(3, bits.length);
		assertEquals(true, bits[2]);

		BitArray flags = new BitArray(3);
		flags.set(0, true);
		flags.set(2, true);
		// BitArray puts index 0 in the least significant bit, so bits 0 and 2 give 0x05, the
		// reverse of the bit string order.
		assertArrayEquals(new byte[] { 0x05 }, flags.toByteArray());
	}
}
