/*
 * Tests parts of Krb5ContextImpl that the public API does not reach easily, on a context imported
 * from the two bytes of an empty SEQUENCE. It checks DER length reading and the reading of whole
 * tokens from streams that deliver a few bytes at a time or end early. It also checks replay
 * rejection in verifyAuthenticator and the gap and order flags that checkSequence sets, reaching
 * private fields and methods by reflection.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbMessagesTest;
import com.ibm.security.krb5.internal.LocalSeqNumber;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5ContextImplTest {

    // an unestablished context, as imported from a bare SEQUENCE
    private static Krb5ContextImpl context() throws GSSException {
        return new Krb5ContextImpl(new byte[] {0x30, 0x00});
    }

    @Test
    public void derLengthShortAndLongForm() throws Exception {
        // The octet 0x05 is itself the length, so nothing is read from the empty stream. The octet
        // 0x82 says two length octets follow, 01 02, which gives 0x0102 = 258.
        assertEquals(5, Krb5ContextImpl.readDerLength((byte) 0x05, new ByteArrayInputStream(new byte[0])));
        assertEquals(0x0102, Krb5ContextImpl.readDerLength((byte) 0x82, new ByteArrayInputStream(new byte[] {1, 2})));
    }

    @Test
    public void streamsAreReadWholeAndRejectionReported() throws Exception {
        // a stream that gives one byte a read: the token is read whole, and
        // the context's refusal (it is not an acceptor) reaches the caller
        InputStream trickle = new ByteArrayInputStream(new byte[] {1, 0, 0x30, 0}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps every bulk read at one byte, so a single read() call only ever returns the
                // first byte of what is asked for.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        try {
            context().acceptSecContext(trickle, 4);
            fail("no error");
        } catch (GSSException e) {
            assertEquals(GSSException.UNAVAILABLE, e.getMajor());
        }
        // a stream that ends early
        try {
            // Only two of the four announced bytes exist, so the read runs out and the token is
            // reported as DEFECTIVE_TOKEN.
            context().acceptSecContext(new ByteArrayInputStream(new byte[] {1, 0}), 4);
            fail("no error");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
        // wrap, getMIC and verifyMIC read their stream to its end, however it comes in
        Method readAll = Krb5ContextImpl.class.getDeclaredMethod("readAll", InputStream.class);
        readAll.setAccessible(true);
        InputStream chunks = new ByteArrayInputStream(new byte[3000]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        // Three reads of 1000 bytes each must be joined into one array of 3000 bytes.
        assertEquals(3000, ((byte[]) readAll.invoke(context(), chunks)).length);
    }

    @Test
    public void acceptorRejectsReplayedAuthenticatorWithoutReplayFlag() throws Exception {
        Krb5ContextImpl ctx = context();
        Field cache = Krb5ContextImpl.class.getDeclaredField("replayCache");
        cache.setAccessible(true);
        // Gives the context a replay cache, which verifyAuthenticator consults on every call.
        cache.set(ctx, ReplayCache.getInstance("host/replay@EXAMPLE.COM"));
        Method verify = Krb5ContextImpl.class.getDeclaredMethod("verifyAuthenticator", Authenticator.class,
                EncTicketPart.class);
        verify.setAccessible(true);
        // The ticket is valid from now for one hour (3600000 ms), and the authenticator is stamped
        // now. The first check therefore passes on time, and only the repeat can fail.
        long now = System.currentTimeMillis();
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
        EncTicketPart ticket = new EncTicketPart(KrbMessagesTest.encTicketPart(utc.format(Instant.ofEpochMilli(now)),
                utc.format(Instant.ofEpochMilli(now + 3600000L))));
        Authenticator authenticator = new Authenticator(new Realm("EXAMPLE.COM"), new PrincipalName("alice"), null, 7,
                new KerberosTime(now), null, null, null);

        verify.invoke(ctx, authenticator, ticket);
        try {
            // The same authenticator a second time is a replay. Reflection wraps the GSSException
            // in InvocationTargetException, so the DUPLICATE_TOKEN code is read from its cause.
            verify.invoke(ctx, authenticator, ticket);
            fail("replay accepted");
        } catch (InvocationTargetException e) {
            assertEquals(GSSException.DUPLICATE_TOKEN, ((GSSException) e.getCause()).getMajor());
        }
    }

    @Test
    public void firstIncomingMessageCarriesInitialSequenceNumber() throws Exception {
        Krb5ContextImpl ctx = context();
        ctx.requestSequenceDet(true);
        Field in = Krb5ContextImpl.class.getDeclaredField("inSeqNumber");
        in.setAccessible(true);
        in.set(ctx, new LocalSeqNumber(100));
        Method check = Krb5ContextImpl.class.getDeclaredMethod("checkSequence", MessageProp.class, int.class);
        check.setAccessible(true);

        // In order: 100 is the expected number, so no flag is set. 102 skips 101, so it is a gap.
        // 100 again is older than expected, so it is unsequenced. 101 after that raises neither
        // flag.
        MessageProp first = new MessageProp(false);
        check.invoke(ctx, first, 100);
        assertFalse(first.isUnseqToken() || first.isGapToken());
        MessageProp gap = new MessageProp(false);
        check.invoke(ctx, gap, 102);
        assertTrue(gap.isGapToken());
        MessageProp old = new MessageProp(false);
        check.invoke(ctx, old, 100);
        assertTrue(old.isUnseqToken());
        MessageProp next = new MessageProp(false);
        check.invoke(ctx, next, 101);
        assertFalse(next.isUnseqToken() || next.isGapToken());
    }
}
