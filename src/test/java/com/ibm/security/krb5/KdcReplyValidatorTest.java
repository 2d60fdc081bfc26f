/*
 * Checks that KdcReplyValidator.validate accepts an AS reply whose decrypted part fits the AS
 * request. It also checks that validate rejects, with a KrbApErrException return code, replies
 * that carry extra flags, an unrequested distant start time, a late end time or another client.
 * Replies come from the byte builders in KrbMessagesTest. Their times are computed from the real
 * clock, so the skew and end-time checks see current values.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.KrbMessagesTest;
import com.ibm.security.util.DerValue;

/**
 * The checks of a KDC reply against its request (RFC 4120 3.1.5).
 */
public class KdcReplyValidatorTest {

    // forwardable (1) and renewable (8)
    private static final byte[] FLAGS = { 0x40, (byte) 0x80, 0, 0 };

    /**
     * Renders the current time shifted by whole hours as a UTC GeneralizedTime string. The long
     * factor makes the millisecond product a long, and negative hours give past times.
     */
    private static String inHours(int hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /**
     * Decodes an AS-REP for alice built by KrbMessagesTest and swaps in an EncASRepPart decoded
     * from plain bytes, so validate reads the reply's decrypted fields without needing any key.
     */
    private static KDCRep reply(byte[] flags, String start, String end) throws Exception {
        KDCRep rep = new ASRep(new DerValue(KrbMessagesTest.kdcRep(0x6B, 11)));
        rep.encKDCRepPart = new EncASRepPart(new DerValue(
                KrbMessagesTest.encKdcRepPart(0x79, flags, start, end, null, new byte[32])));
        return rep;
    }

    /**
     * Passes only if validate throws KrbApErrException carrying exactly this code; a normal return
     * fails the test.
     */
    private static void assertRejected(int code, ASReq req, KDCRep rep) {
        try {
            KdcReplyValidator.validate(req, rep);
            fail("reply accepted");
        } catch (KrbApErrException e) {
            assertEquals(code, e.returnCode());
        }
    }

    @Test
    public void replyMustAnswerTheRequest() throws Exception {
        // Requests bits 1 and 8, the same two bits FLAGS sets, so the valid replies grant nothing
        // extra. The first rejected reply's octet 0x60 adds bit 2 beside bit 1.
        KDCOptions options = new KDCOptions();
        options.set(1, true);
        options.set(8, true);
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // The requested till is ten hours ahead, so an eight-hour endtime fits and a twelve-hour
        // one overshoots.
        KerberosTime till = new KerberosTime(System.currentTimeMillis() + 10 * 3600000L);
        ASReq req = new ASReq(null, new KDCReqBody(options, client, client.getRealm(),
                new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), null, till, null, 1,
                new int[] { 18 }, null, null, null));

        // A starttime of now lies within clock skew and is accepted; the next call shows that an
        // absent starttime is accepted too.
        KdcReplyValidator.validate(req, reply(FLAGS, inHours(0), inHours(8)));
        KdcReplyValidator.validate(req, reply(FLAGS, null, inHours(8)));

        // a flag the client did not ask for
        assertRejected(41, req, reply(new byte[] { 0x60, (byte) 0x80, 0, 0 }, null, inHours(8)));
        // a start time far from now when none was asked for
        assertRejected(37, req, reply(FLAGS, inHours(-2), inHours(8)));
        // an end time past the requested one
        assertRejected(41, req, reply(FLAGS, null, inHours(12)));

        // Same request except that the client is bob, while every reply built here names alice.
        PrincipalName bob = new PrincipalName("bob@EXAMPLE.COM");
        ASReq other = new ASReq(null, new KDCReqBody(options, bob, bob.getRealm(),
                new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), null, till, null, 1,
                new int[] { 18 }, null, null, null));
        // The reply is otherwise valid, so the client mismatch alone must produce code 41.
        assertRejected(41, other, reply(FLAGS, null, inHours(8)));
    }
}
