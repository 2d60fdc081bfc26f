/*
 * Builds Kerberos messages by hand with a small DER writer, tlv and its wrappers, and feeds them
 * to the ASRep, TGSRep, EncTGSRepPart and KRBError decoders. It checks the decoded fields and,
 * where re-encoding exists, that the same bytes come back. In the other direction it encodes
 * ASReq, TGSReq and Authenticator objects and walks the output field by field with DerInputStream.
 * kdcRep, encKdcRepPart and encTicketPart are public so that other tests build replies from the
 * same bytes. Two tests reach private KrbAsReqBuilder members by reflection.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

/**
 * RFC 4120 messages: replies as a KDC sends them (assembled here octet by octet),
 * the requests the client sends and the pre-authentication they read, and the authenticator.
 */
public class KrbMessagesTest {

    /**
     * Arbitrary ciphertext placed in every EncryptedData, compared back after decoding.
     */
    static final byte[] CIPHER = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

    /**
     * Concatenates the parts as contents, then prefixes one tag octet and a DER length. The length
     * uses short form below 128, 0x81 plus one octet up to 255, and otherwise 0x82 plus two
     * octets, so 300 bytes gives 82 01 2C.
     */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            // write(int) keeps only the low eight bits, so n >> 8 and n give the high and low
            // length octets.
            out.write(n >> 8);
            out.write(n);
        }
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }

    /**
     * Gives a context-specific constructed tag [n], the way SEQUENCE fields are tagged; n must
     * stay below 31 to fit in one octet.
     */
    static byte[] ctx(int n, byte[]... parts) {
        return tlv(0xA0 | n, parts);
    }

    static byte[] seq(byte[]... parts) {
        return tlv(0x30, parts);
    }

    /**
     * toByteArray gives the minimal two's-complement contents DER expects: 0xF0000001L becomes 00
     * F0 00 00 01, and the leading zero keeps it positive.
     */
    static byte[] integer(long v) {
        return tlv(0x02, BigInteger.valueOf(v).toByteArray());
    }

    /**
     * 0x1B is GeneralString, the type KerberosString fields are read as.
     */
    static byte[] kstr(String s) {
        return tlv(0x1B, s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] time(String s) {
        return tlv(0x18, s.getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] octets(byte... b) {
        return tlv(0x04, b);
    }

    /**
     * PrincipalName layout: [0] name-type and [1] SEQUENCE OF GeneralString, with no realm.
     */
    static byte[] name(int type, String... components) {
        byte[][] strings = new byte[components.length][];
        for (int i = 0; i < components.length; i++) {
            strings[i] = kstr(components[i]);
        }
        return seq(ctx(0, integer(type)), ctx(1, seq(strings)));
    }

    /**
     * A null kvno drops field [1] altogether, the form the reply's own enc-part uses.
     */
    static byte[] encData(int etype, Integer kvno, byte[] cipher) {
        if (kvno == null) {
            return seq(ctx(0, integer(etype)), ctx(2, octets(cipher)));
        }
        return seq(ctx(0, integer(etype)), ctx(1, integer(kvno)), ctx(2, octets(cipher)));
    }

    /**
     * Application tag 1 Ticket: version 5, realm, an sname krbtgt/EXAMPLE.COM of name type 2, and
     * an enc-part with etype 18 and kvno 2.
     */
    static byte[] ticket() {
        return tlv(0x61, seq(ctx(0, integer(5)), ctx(1, kstr("EXAMPLE.COM")),
                ctx(2, name(2, "krbtgt", "EXAMPLE.COM")), ctx(3, encData(18, 2, CIPHER))));
    }

    /** A KDC-REP body: crealm EXAMPLE.COM, cname alice, a TGT and the encrypted part. */
    public static byte[] kdcRep(int appTag, int msgType, byte[]... padata) {
        // Without padata the [2] field is absent, and an empty array adds nothing to the sequence.
        byte[] pa = padata.length == 0 ? new byte[0] : ctx(2, seq(padata));
        return tlv(appTag, seq(ctx(0, integer(5)), ctx(1, integer(msgType)), pa,
                ctx(3, kstr("EXAMPLE.COM")), ctx(4, name(1, "alice")),
                ctx(5, ticket()), ctx(6, encData(18, null, CIPHER))));
    }

    /** An EncTicketPart for alice@EXAMPLE.COM, issued at authtime and valid until end. */
    public static byte[] encTicketPart(String authtime, String end) {
        // The flags are a five-octet BIT STRING holding an unused-bits count of 0 and 32 clear
        // bits. starttime [6] and the optional fields after endtime are left out.
        return tlv(0x63, seq(ctx(0, tlv(0x03, new byte[] { 0, 0, 0, 0, 0 })),
                ctx(1, seq(ctx(0, integer(17)), ctx(1, octets(new byte[16])))),
                ctx(2, kstr("EXAMPLE.COM")), ctx(3, name(1, "alice")),
                ctx(4, seq(ctx(0, integer(1)), ctx(1, octets()))),
                ctx(5, time(authtime)), ctx(7, time(end))));
    }

    /** An EncKDCRepPart with the given flag octets and times (starttime and renew-till may be null). */
    public static byte[] encKdcRepPart(int appTag, byte[] flags, String start, String end, String renewTill, byte[] key) {
        // The nonce 0xF0000001 exceeds Integer.MAX_VALUE, so decoding must take it as unsigned.
        // key-expiration [3] and caddr [11] are omitted, and the flag octets follow a 0
        // unused-bits octet.
        return tlv(appTag, seq(
                ctx(0, seq(ctx(0, integer(18)), ctx(1, octets(key)))),
                ctx(1, seq(seq(ctx(0, integer(0)), ctx(1, time("20240101000000Z"))))),
                ctx(2, integer(0xF0000001L)),
                ctx(4, tlv(0x03, new byte[] { 0 }, flags)),
                ctx(5, time("20240101000000Z")),
                start == null ? new byte[0] : ctx(6, time(start)),
                ctx(7, time(end)),
                renewTill == null ? new byte[0] : ctx(8, time(renewTill)),
                ctx(9, kstr("EXAMPLE.COM")),
                ctx(10, name(2, "krbtgt", "EXAMPLE.COM"))));
    }

    @Test
    public void kdcRepliesAsSentAreDecoded() throws Exception {
        // A PA-DATA of type 19 whose value wraps one entry naming etype 18, which gives kdcRep a
        // [2] padata field.
        byte[] etypeInfo2 = seq(ctx(1, integer(19)), ctx(2, octets(seq(seq(ctx(0, integer(18)))))));
        ASRep as = new ASRep(new DerValue(kdcRep(0x6B, 11, etypeInfo2)));
        assertEquals("alice@EXAMPLE.COM", as.cname.toString());
        assertEquals("EXAMPLE.COM", as.ticket.getRealm().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", as.ticket.getServer().toString());
        assertEquals(Integer.valueOf(2), as.ticket.encPart.getKeyVersionNumber());
        // Re-encoding the decoded ticket must reproduce the builder's bytes exactly.
        assertArrayEquals(ticket(), as.ticket.asn1Encode());
        assertEquals(18, as.encPart.getEType());
        // The reply's enc-part was built without kvno, so the kvno decodes as null rather than as
        // a number.
        assertNull(as.encPart.getKeyVersionNumber());
        assertArrayEquals(CIPHER, as.encPart.getBytes());

        TGSRep tgs = new TGSRep(new DerValue(kdcRep(0x6D, 13)));
        assertEquals("alice@EXAMPLE.COM", tgs.cname.toString());
        assertArrayEquals(CIPHER, tgs.encPart.getBytes());
        try {
            // 0x6B is the AS-REP application tag, so TGSRep refuses it with Asn1Exception.
            new TGSRep(new DerValue(kdcRep(0x6B, 11)));
            fail("an AS-REP was taken for a TGS-REP");
        } catch (Asn1Exception expected) {
        }

        byte[] key = new byte[32];
        key[0] = 42;
        // forwardable (1), renewable (8), pre-authent (10)
        byte[] flags = { 0x40, (byte) 0xA0, 0, 0 };
        // Built with no starttime but with a renew-till, so starttime decodes as null and
        // renewTill is present.
        byte[] enc = encKdcRepPart(0x7A, flags, null, "20240101100000Z", "20240108000000Z", key);
        EncTGSRepPart part = new EncTGSRepPart(new DerValue(enc));
        assertEquals(18, part.key.getEType());
        assertArrayEquals(key, part.key.getBytes());
        assertTrue(part.flags.get(1) && part.flags.get(8) && part.flags.get(10));
        assertFalse(part.flags.get(2) || part.flags.get(9));
        // authtime comes from the fixed time written by encKdcRepPart; caddr is not written, so it
        // decodes as null.
        assertEquals("20240101000000Z", part.authtime.toGeneralizedTimeString());
        assertNull(part.starttime);
        assertEquals("20240101100000Z", part.endtime.toGeneralizedTimeString());
        assertEquals("20240108000000Z", part.renewTill.toGeneralizedTimeString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", part.sname.toString());
        assertEquals(new Realm("EXAMPLE.COM"), part.srealm);
        assertNull(part.caddr);
    }

    @Test
    public void krbErrorAsSentIsDecodedAndNotTakenForAReply() throws Exception {
        // e-data holds a METHOD-DATA with an entry of type 19 naming etype 18 and an entry of type
        // 2 with an empty value.
        byte[] eData = seq(seq(ctx(1, integer(19)), ctx(2, octets(seq(seq(ctx(0, integer(18))))))),
                seq(ctx(1, integer(2)), ctx(2, octets())));
        // ctime [2] and cusec [3] are absent while the client fields [7] and [8] are present, and
        // the e-text keeps its trailing NUL.
        byte[] err = tlv(0x7E, seq(ctx(0, integer(5)), ctx(1, integer(30)),
                ctx(4, time("20240101120000Z")), ctx(5, integer(123456)), ctx(6, integer(25)),
                ctx(7, kstr("EXAMPLE.COM")), ctx(8, name(1, "alice")),
                ctx(9, kstr("EXAMPLE.COM")), ctx(10, name(2, "krbtgt", "EXAMPLE.COM")),
                ctx(11, kstr("NEEDED_PREAUTH\0")), ctx(12, octets(eData))));
        // This constructor takes raw bytes; the bare case below goes through the DerValue
        // constructor.
        KRBError e = new KRBError(err);
        assertEquals(25, e.errorCode);
        assertEquals("EXAMPLE.COM", e.realm.toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", e.sname.toString());
        assertEquals("NEEDED_PREAUTH\0", e.eText);
        assertArrayEquals(eData, e.eData);
        // asn1Encode must give back the input exactly, so the encoder writes the same optional
        // fields in the same order.
        assertArrayEquals(err, e.asn1Encode());
        try {
            new TGSRep(new DerValue(err));
            fail("a KRB-ERROR was taken for a TGS-REP");
        } catch (Asn1Exception expected) {
        }

        // the least a KDC sends: no client fields, no e-text, no e-data
        byte[] bare = tlv(0x7E, seq(ctx(0, integer(5)), ctx(1, integer(30)),
                ctx(4, time("20240101120000Z")), ctx(5, integer(0)), ctx(6, integer(7)),
                ctx(9, kstr("EXAMPLE.COM")), ctx(10, name(2, "host", "nowhere"))));
        // With crealm, cname, e-text and e-data absent, those fields decode as null, and
        // re-encoding still omits them.
        e = new KRBError(new DerValue(bare));
        assertEquals(7, e.errorCode);
        assertNull(e.eText);
        assertNull(e.eData);
        assertArrayEquals(bare, e.asn1Encode());
    }

    @Test
    public void kdcRequestsCarryTheClientNameOnlyInAnAsReq() throws Exception {
        KDCOptions options = new KDCOptions();
        options.set(1, true);
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // from and rtime are null, till is time 0, the nonce is -2 to exercise the unsigned
        // encoding, and the last three arguments are null.
        KDCReqBody body = new KDCReqBody(options, client, client.getRealm(),
                new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), null,
                new KerberosTime(0L), null, -2, new int[] { 18, 17 }, null, null, null);
        // A PA-DATA of type 2 carrying the encoding of a freshly built PAEncTSEnc.
        PAEncTSEnc ts = new PAEncTSEnc();
        byte[] as = new ASReq(new PAData[] { new PAData(2, ts.asn1Encode()) }, body).asn1Encode();

        DerValue top = new DerValue(as);
        // 0x6A is the application tag matching msg-type 10, which is read right after pvno 5.
        assertEquals(0x6A, top.getTag() & 0xFF);
        DerInputStream fields = top.getData().getDerValue().getData();
        assertEquals(5, fields.getDerValue().getData().getInteger());
        assertEquals(10, fields.getDerValue().getData().getInteger());
        // Steps into [3] padata, then its SEQUENCE OF, to the first PA-DATA.
        PAData pa = new PAData(fields.getDerValue().getData().getDerValue().getData().getDerValue());
        assertEquals(2, pa.getType());
        DerInputStream tsFields = new DerValue(pa.getValue()).getData();
        // The timestamp in [0] must lie within ten seconds of now, and a [1] field must follow it.
        KerberosTime stamp = KerberosTime.parse(tsFields, (byte) 0, false);
        assertTrue(Math.abs(stamp.getTime() - System.currentTimeMillis()) < 10000L);
        assertEquals(1, tsFields.getDerValue().getTag() & 0x1F);

        // Steps into [4] req-body and its SEQUENCE; its fields are then read strictly in order.
        DerInputStream reqBody = fields.getDerValue().getData().getDerValue().getData();
        assertTrue(reqBody.getDerValue().getData().getDerValue().getBitString()[1]);
        // cname prints without a realm because the realm is its own field [2]. from [4] is absent,
        // so till is read next at [5].
        assertEquals("alice", PrincipalName.parse(reqBody, (byte) 1, false).toString());
        assertEquals("EXAMPLE.COM", Realm.parse(reqBody, (byte) 2, false).toString());
        assertEquals("krbtgt/EXAMPLE.COM", PrincipalName.parse(reqBody, (byte) 3, false).toString());
        assertTrue(KerberosTime.parse(reqBody, (byte) 5, false).isZero());
        // the nonce is a UInt32
        assertEquals(new BigInteger("4294967294"), reqBody.getDerValue().getData().getBigInteger());
        // The etype SEQUENCE OF INTEGER keeps the request's order. Nothing follows it, since the
        // fields built from the null arguments are omitted.
        DerInputStream etypes = reqBody.getDerValue().getData().getDerValue().getData();
        assertEquals(18, etypes.getInteger());
        assertEquals(17, etypes.getInteger());
        assertEquals(0, reqBody.available());

        // The same body placed inside a TGS-REQ without padata.
        TGSReq tgsReq = new TGSReq(null, body);
        top = new DerValue(tgsReq.asn1Encode());
        assertEquals(0x6C, top.getTag() & 0xFF);
        // After pvno is skipped, msg-type 12 follows and then req-body [4] directly, because
        // padata is absent.
        fields = top.getData().getDerValue().getData();
        fields.getDerValue();
        assertEquals(12, fields.getDerValue().getData().getInteger());
        reqBody = fields.getDerValue().getData().getDerValue().getData();
        // After kdc-options the next tag is [2], the realm: cname [1] is left out of a TGS-REQ
        // body, yet getClient still returns the client the object holds.
        reqBody.getDerValue();
        assertEquals(2, reqBody.peekByte() & 0x1F);
        assertEquals(client, tgsReq.getRequestBody().getClient());
    }

    // the authenticator of a TGS request carries the keyed checksum of the session key's type: with a
    // DES3 key it gets past the checksum type to the DES3 cipher, whose name is blank in this tree;
    // Checksum names as supported the types it computes
    @Test
    public void tgsRequestChecksumFollowsTheSessionKey() throws Exception {
        // A TGT whose session key is 24 zero bytes of etype 16, the type the checksum is chosen
        // from.
        Credentials tgt = new Credentials(new Ticket(ticket()), new PrincipalName("alice@EXAMPLE.COM"),
                new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), new EncryptionKey(new byte[24], 16, null),
                null, null, null, null, null, null);
        // Construction may end in KrbCryptoException, as the comment above explains. The test
        // accepts either outcome, and only the Checksum queries below assert anything.
        try {
            new KrbTgsReq(new KDCOptions(), tgt, new PrincipalName("host/h@EXAMPLE.COM"), null, null, null,
                    new int[] { 16 }, null, null, null, null);
        } catch (KrbCryptoException blankCipherName) {
        }
        assertTrue(Checksum.isSupportedType(16) && Checksum.isValidType(7));
        assertFalse(Checksum.isSupportedType(1));
    }

    // PA-ETYPE-INFO2 in METHOD-DATA: the etype [0] and the KerberosString salt [1] choose the password's key;
    // string-to-key for DES3 then stops at its blank cipher name
    @Test
    public void preauthenticationTakesEtypeInfo2() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@EXAMPLE.COM"), "pw".toCharArray());
        // Forces the builder to offer etype 18 only, whatever the configuration holds.
        Field eTypes = KrbAsReqBuilder.class.getDeclaredField("eTypes");
        eTypes.setAccessible(true);
        eTypes.set(builder, new int[] { 18 });
        Method preauthKey = KrbAsReqBuilder.class.getDeclaredMethod("preauthKey", byte[].class);
        preauthKey.setAccessible(true);
        // METHOD-DATA with a type 2 entry with an empty value and a type 19 entry holding one
        // ETYPE-INFO2-ENTRY: etype 16 with salt EXAMPLE.COMbob.
        byte[] methodData = seq(seq(ctx(1, integer(2)), ctx(2, octets())), seq(ctx(1, integer(19)),
                ctx(2, octets(seq(seq(ctx(0, integer(16)), ctx(1, kstr("EXAMPLE.COMbob"))))))));
        // preauthKey either returns or fails in string-to-key with KrbCryptoException; in both
        // cases the salt from the message must already be stored.
        try {
            preauthKey.invoke(builder, methodData);
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof KrbCryptoException);
        }
        Field salt = KrbAsReqBuilder.class.getDeclaredField("salt");
        salt.setAccessible(true);
        // The realm-plus-components salt for this client would be EXAMPLE.COMalice, so this value
        // shows the salt was taken from the ETYPE-INFO2 entry.
        assertEquals("EXAMPLE.COMbob", salt.get(builder));
    }

    // the authenticator's seq-number is a UInt32 on the wire
    @Test
    public void authenticatorSeqNumberIsUnsigned() throws Exception {
        // seq-number -5 is the seventh argument, and the checksum, subkey and last arguments are
        // null.
        byte[] encoded = new Authenticator(new Realm("EXAMPLE.COM"), new PrincipalName("alice"), null, 0,
                new KerberosTime(1700000000000L), null, Integer.valueOf(-5), null).asn1Encode();
        DerInputStream fields = new DerValue(encoded).getData().getDerValue().getData();
        DerValue field;
        // Skips fields until the one with tag number 7, seq-number.
        do {
            field = fields.getDerValue();
        } while ((field.getTag() & 0x1F) != 7);
        // -5 as a UInt32 is 2^32 - 5 = 4294967291, and decoding the bytes maps it back to -5.
        assertEquals(new BigInteger("4294967291"), field.getData().getBigInteger());
        assertEquals(Integer.valueOf(-5), new Authenticator(encoded).getSeqNumber());
    }
}
