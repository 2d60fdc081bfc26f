/*
 * Checks the 32-bit Kerberos flag BIT STRING: bit 0 is the high bit of the first octet, the
 * encoding spans four octets, and shorter input is widened to 32 bits. It also checks
 * TicketFlags.match against LoginOptions, where the forwarded bit plays no part.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.util.DerValue;

import org.junit.Test;

public class KerberosFlagsTest {

    @Test
    public void encodesBitZeroFirstInThirtyTwoBits() throws Exception {
        KDCOptions options = new KDCOptions();
        options.set(1, true);  // forwardable
        options.set(8, true);  // renewable
        options.set(31, true); // validate
        // After the leading 0x00 count of unused bits, bit 1 is 0x40 in octet one, bit 8 is 0x80
        // in octet two and bit 31 is 0x01 in octet four.
        byte[] der = options.asn1Encode();
        assertArrayEquals(new byte[] { 0x03, 0x05, 0x00, 0x40, (byte) 0x80, 0x00, 0x01 }, der);

        // The same bytes decode into TicketFlags, a different flag class, and re-encode unchanged.
        TicketFlags flags = new TicketFlags(new DerValue(der));
        assertTrue(flags.get(1) && flags.get(8) && flags.get(31));
        assertFalse(flags.get(2) || flags.get(30));
        assertEquals(32, flags.toBooleanArray().length);
        assertArrayEquals(der, flags.asn1Encode());

        // a shorter BIT STRING reads as 32 bits, the missing ones clear
        APOptions ap = new APOptions(new DerValue(new byte[] { 0x03, 0x02, 0x05, 0x20 }));
        assertTrue(ap.get(2));
        assertFalse(ap.get(1) || ap.get(3));
        assertEquals(32, ap.toBooleanArray().length);
    }

    @Test
    public void ticketMatchesLoginOptionsOnForwardableProxiableRenewable() {
        boolean[] bits = new boolean[32];
        bits[1] = true; // forwardable
        bits[5] = true; // forwarded, not compared
        TicketFlags flags = new TicketFlags(bits);
        LoginOptions options = new LoginOptions();
        // The ticket is forwardable but the empty options are not, so they differ. Setting bit 1
        // makes them agree, while bit 8 set only in the options breaks the match again.
        assertFalse(flags.match(options));
        options.set(1, true);
        assertTrue(flags.match(options));
        options.set(8, true);
        assertFalse(flags.match(options));
    }
}
