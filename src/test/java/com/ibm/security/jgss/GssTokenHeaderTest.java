/*
 * Tests TokenHeader, the framing of a GSS initial token: a 0x60 tag, a DER length, the mechanism
 * OID's DER encoding, then the inner token. It checks encoding at three length sizes, parsing from
 * a stream and from an array, the unframed SPNEGO case, and rejection of malformed frames with
 * DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GssTokenHeaderTest {

    private static final Oid MECH = GssTestMechFactory.MECH;

    /**
     * Fills the body with 0, 1, 2 and so on, so a misplaced offset shows up in the array
     * comparison.
     */
    private static byte[] inner(int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) i;
        }
        return b;
    }

    @Test
    public void framesAndParsesShortAndLongLengths() throws Exception {
        int oidLen = MECH.getDER().length;
        // DER lengths of one, two and four octets
        int[] sizes = {3, 200, 70000};
        // The length counts the OID encoding plus the body. With a 3-byte body it fits in one
        // octet. oidLen + 200 is above 127, so it takes 0x81 and one octet. 70000 is 0x011170, so
        // it takes 0x83 and three octets, with oidLen added to the last octet as long as that does
        // not carry.
        byte[][] lengthOctets = {{(byte) (oidLen + 3)}, {(byte) 0x81, (byte) (oidLen + 200)},
                {(byte) 0x83, 0x01, 0x11, (byte) (0x70 + oidLen)}};
        for (int n = 0; n < sizes.length; n++) {
            byte[] body = inner(sizes[n]);
            TokenHeader out = new TokenHeader(MECH, body);
            byte[] token = out.asn1Encode();
            assertEquals(0x60, token[0]);
            assertArrayEquals(lengthOctets[n], Arrays.copyOfRange(token, 1, 1 + lengthOctets[n].length));
            assertArrayEquals(MECH.getDER(), Arrays.copyOfRange(token, 1 + lengthOctets[n].length,
                    1 + lengthOctets[n].length + oidLen));
            assertEquals(token.length, out.getEncodedLength());
            // computeHeaderLength gives everything before the body, so it equals the token length
            // minus the body length.
            assertEquals(token.length - body.length, TokenHeader.computeHeaderLength(MECH, body.length));

            // the stream form leaves the stream at the inner token
            ByteArrayInputStream is = new ByteArrayInputStream(token);
            TokenHeader in = new TokenHeader(is);
            assertEquals(MECH, in.getMechanism());
            assertEquals(body.length, in.getMechTokenLen());
            assertEquals(body.length, is.available());

            assertArrayEquals(body, new TokenHeader(token, true).getMechToken());
        }
    }

    @Test
    public void takesUnframedSpnegoLegWhole() throws Exception {
        byte[] leg = {(byte) 0xa1, 0x03, 0x30, 0x01, 0x00};
        ByteArrayInputStream is = new ByteArrayInputStream(leg);
        // The first octet is 0xa1, not 0x60, so the header consumes nothing and takes SPNEGO as
        // the mechanism and the whole leg as the token.
        TokenHeader h = new TokenHeader(is);
        assertSame(GSSManagerImpl.MECH_TYPE_SPNEGO, h.getMechanism());
        assertEquals(leg.length, h.getMechTokenLen());
        assertEquals(leg.length, is.available());
    }

    @Test
    public void rejectsBadFraming() throws Exception {
        byte[] good = new TokenHeader(MECH, inner(4)).asn1Encode();
        byte[] wrongTag = good.clone();
        wrongTag[0] = 0x61;
        byte[] wrongOidTag = good.clone();
        wrongOidTag[2] = 0x04;
        byte[] oidPastLength = good.clone();
        // Claims a content length of 3, which is shorter than the OID that follows.
        oidPastLength[1] = 3;
        // Two more inputs must be refused: a token one byte short of its stated length, and an
        // empty array.
        byte[][] bad = {wrongTag, wrongOidTag, oidPastLength, Arrays.copyOf(good, good.length - 1), {}};
        for (int i = 0; i < bad.length; i++) {
            try {
                new TokenHeader(bad[i], true);
                fail("accepted bad token " + i);
            } catch (GSSException e) {
                assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
            }
        }
    }
}
