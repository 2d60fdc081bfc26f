/*
 * Covers EncryptionKey.findKey and ASN.1 encoding, Credentials.getServiceKeys, EncryptedData under
 * the null key and with or without a key version, and how reset trims trailing bytes. Tests build
 * keys directly with an etype and an optional version. They then check which key a lookup selects,
 * or compare the exact bytes of an encoding.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.HexFormat;

import org.junit.Test;

public class EncryptedDataKeyTest {

    @Test
    public void findKeySkipsNullsAndChoosesTheVersion() {
        EncryptionKey old = new EncryptionKey(new byte[16], 17, 1);
        EncryptionKey current = new EncryptionKey(new byte[16], 17, 2);
        EncryptionKey unversioned = new EncryptionKey(17, new byte[16]);
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, 2);
        // Null slots at the front and in the middle check that findKey steps over them.
        EncryptionKey[] keys = {null, des3, old, null, current};

        assertSame(current, EncryptionKey.findKey(17, 2, keys));
        // With a null version, the first key of the etype in array order wins: old comes before
        // current.
        assertSame(old, EncryptionKey.findKey(17, null, keys));
        // No key of etype 17 has version 3 here, and no unversioned key exists to fall back to.
        assertNull(EncryptionKey.findKey(17, 3, keys));
        assertNull(EncryptionKey.findKey(18, null, keys));
        // With no exact version match, the unversioned key is chosen; current has version 2 and is
        // passed over.
        assertSame(unversioned, EncryptionKey.findKey(17, 3, new EncryptionKey[] {null, current, unversioned}));
    }

    @Test
    public void serviceKeysOfOneTypeComeWithoutGaps() throws Exception {
        Credentials creds = new Credentials(new PrincipalName("host/h@EXAMPLE.COM"), new EncryptionKey[] {
            new EncryptionKey(new byte[24], 16, 1), new EncryptionKey(new byte[16], 17, 1), new EncryptionKey(new byte[16], 17, 2)});
        // Only the two etype-17 keys come back, packed without a slot for the DES3 key and with
        // version 2 second.
        EncryptionKey[] aes128 = creds.getServiceKeys(17);
        assertEquals(2, aes128.length);
        assertEquals(Integer.valueOf(2), aes128[1].getKeyVersionNumber());
        // An etype without keys gives null, not an empty array.
        assertNull(creds.getServiceKeys(18));
    }

    @Test
    public void nullKeyCarriesDataInClear() throws Exception {
        byte[] data = {0x30, 0x03, 0x02, 0x01, 0x05};
        // Under NULL_KEY the data stays as it is and the etype is 0; the same usage value 14 is
        // passed to decrypt below.
        EncryptedData enc = new EncryptedData(EncryptionKey.NULL_KEY, data, 14);
        assertEquals(0, enc.getEType());
        assertArrayEquals(data, enc.getBytes());

        // a session key of another type cannot decrypt it; the acceptor then reads the bytes
        try {
            // A DES3 key (etype 16) must be refused with KrbException.
            enc.decrypt(new EncryptionKey(new byte[24], 16, null), 14);
            fail("decrypted null-encrypted data with a DES3 key");
        } catch (KrbException expected) {
        }
        // After a DER round trip, the null key still returns the plain bytes.
        EncryptedData received = new EncryptedData(new DerValue(enc.asn1Encode()));
        assertArrayEquals(data, received.decrypt(EncryptionKey.NULL_KEY, 14));
    }

    @Test
    public void asn1RoundTrips() throws Exception {
        EncryptionKey key = new EncryptionKey(new byte[] {1, 2, 3}, 18, 7);
        EncryptionKey key2 = new EncryptionKey(new DerValue(key.asn1Encode()));
        assertEquals(18, key2.getEType());
        assertArrayEquals(key.getBytes(), key2.getBytes());
        // the DER form carries no key version
        assertNull(key2.getKeyVersionNumber());

        // EncryptedData without kvno, then with a kvno above 2^31 (a UInt32)
        byte[] noKvno = HexFormat.of().parseHex("300ca003020111a205040301020e");
        byte[] withKvno = HexFormat.of().parseHex("3013a003020112a10702050080000001a203040107");
        DerOutputStream seq = new DerOutputStream();
        // Fields [2] and [3] are written with no [1], to drive the parse methods that read
        // optional context-tagged fields.
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), key.asn1Encode());
        seq.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), noKvno);
        DerInputStream in = new DerInputStream(seq.toByteArray());
        // [1] is absent and optional, so null is returned and [2] stays for the next call.
        assertNull(EncryptionKey.parse(in, (byte) 1, true));
        assertEquals(18, EncryptionKey.parse(in, (byte) 2, false).getEType());
        EncryptedData data = EncryptedData.parse(in, (byte) 3, false);
        assertEquals(17, data.getEType());
        assertNull(data.getKeyVersionNumber());
        assertArrayEquals(new byte[] {1, 2, 14}, data.getBytes());
        // Re-encoding reproduces noKvno exactly, so an absent kvno is not written out.
        assertArrayEquals(noKvno, data.asn1Encode());

        data = new EncryptedData(new DerValue(withKvno));
        // A kvno above 2^31 does not fit a positive int; it is kept as the same bit pattern,
        // 0x80000001, which is negative as an int.
        assertEquals(Integer.valueOf(0x80000001), data.getKeyVersionNumber());
        assertArrayEquals(withKvno, data.asn1Encode());
        try {
            // A sequence with only the cipher field lacks the etype and must fail with
            // Asn1Exception.
            new EncryptedData(new DerValue(HexFormat.of().parseHex("3005a203040107")));
            fail("accepted EncryptedData without etype");
        } catch (Asn1Exception expected) {
        }
    }

    @Test
    public void resetCutsThePaddingAfterTheDerValue() throws Exception {
        EncryptedData enc = new EncryptedData(EncryptionKey.NULL_KEY, new byte[0], 14);
        byte[] shortForm = {0x30, 0x03, 0x02, 0x01, 0x05};
        // reset with true returns the input cut to the DER value at its start: eight bytes holding
        // a value of length 3 give back the first five.
        assertArrayEquals(shortForm, enc.reset(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05, 0, 0, 0}, true));

        DerOutputStream out = new DerOutputStream();
        // 300 content bytes need a multi-byte length, so the cut must read the long form; four
        // zero bytes of padding follow.
        out.putOctetString(new byte[300]);
        byte[] longForm = out.toByteArray();
        byte[] padded = java.util.Arrays.copyOf(longForm, longForm.length + 4);
        assertArrayEquals(longForm, enc.reset(padded, true));
    }
}
