/*
 * Builds an AP-REQ as the initiator does, using a hand-made ticket and the NULL key, then parses
 * it again and decrypts the authenticator to check the GSS checksum field byte by byte. checksum()
 * does this round trip and checks the fields the acceptor reads back. The test then compares the
 * raw bytes without and with a delegated KRB-CRED.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The AP-REQ authenticator checksum of RFC 4121 section 4.1.1, written by the
 * initiator and read back as the acceptor does. The NULL key (etype 0) leaves
 * the authenticator in the clear.
 */
public class Krb5AuthenticatorChecksumTest {

    /**
     * These flags sum to 43 (0x2B), which fits in the lowest Flags byte.
     */
    private static final int FLAGS = 1 | 2 | 8 | 32; // deleg, mutual, sequence, integ

    /**
     * Encodes a Ticket by hand: APPLICATION 1 wrapped around a SEQUENCE of [0] version 5, [1]
     * realm, [2] server name and [3] an enc-part under the NULL key.
     */
    private static Ticket ticket() throws Exception {
        DerOutputStream vno = new DerOutputStream();
        vno.putInteger(5);
        DerOutputStream body = new DerOutputStream();
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), vno);
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), new Realm("TEST.REALM").asn1Encode());
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), new PrincipalName("host/localhost").asn1Encode());
        body.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3),
                new EncryptedData(EncryptionKey.NULL_KEY, new byte[] {1}, 2).asn1Encode());
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, body);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1), seq);
        return new Ticket(out.toByteArray());
    }

    // the checksum of the AP-REQ the initiator writes, as the acceptor reads it
    private static byte[] checksum(Credentials creds, KRBCred deleg) throws Exception {
        // The first token writes the AP-REQ with sequence number 7, the flags and the optional
        // KRB-CRED; the second token parses those same bytes.
        byte[] apReq = new Krb5Token(1, new APOptions(), creds, 7, null, FLAGS, deleg, null).getTokenBytes();
        Krb5Token token = (Krb5Token) new Krb5Token(2, apReq, 0, apReq.length).createContext();
        Authenticator auth = new Authenticator(token.getApReq().getEncryptedAuthenticator()
                .decrypt(EncryptionKey.NULL_KEY, 11));
        // The checksum must be of type 0x8003, and sequence number 7 must survive the round trip.
        assertEquals(0x8003, auth.getChecksum().getType());
        assertEquals(Integer.valueOf(7), auth.getSeqNumber());
        byte[] cksum = auth.getChecksum().getBytes();
        // Parsing the checksum bytes sets the context flags, the bindings field and the delegated
        // credential, which the assertions below read back.
        token.parseToken(cksum);
        // the acceptor's context flags come from the Flags field
        assertEquals(FLAGS, token.getContextFlags());
        // No channel bindings were given, so the bindings field is 16 zero bytes.
        assertArrayEquals(new byte[16], token.getChecksum());
        if (deleg == null) {
            assertNull(token.getKrbCred());
        } else {
            assertArrayEquals(deleg.asn1Encode(), token.getKrbCred().asn1Encode());
        }
        return cksum;
    }

    @Test
    public void checksumCarriesBindingsFlagsAndDelegation() throws Exception {
        Ticket ticket = ticket();
        Credentials creds = new Credentials(ticket, new PrincipalName("user@TEST.REALM"),
                ticket.getServer(), EncryptionKey.NULL_KEY, null, null, null, null, null, null);

        // Lgth 16, Bnd (no bindings: zeros), Flags, all little-endian; no Deleg
        byte[] plain = checksum(creds, null);
        // Bytes 0 to 3 hold the length 16 in little-endian order, bytes 4 to 19 the zero bindings
        // and bytes 20 to 23 the flags. The value 43 only touches byte 20.
        byte[] head = new byte[24];
        head[0] = 16;
        head[20] = (byte) FLAGS;
        assertArrayEquals(head, plain);

        // DlgOpt 1, Dlgth, then the KRB-CRED
        KRBCred krbCred = new KRBCred(new Ticket[] {ticket},
                new EncryptedData(EncryptionKey.NULL_KEY, new byte[] {5, 6}, 14));
        byte[] credBytes = krbCred.asn1Encode();
        byte[] deleg = checksum(creds, krbCred);
        assertArrayEquals(head, Arrays.copyOf(deleg, 24));
        // DlgOpt 1 and the KRB-CRED length take two little-endian bytes each, at offsets 24 to 27;
        // the KRB-CRED encoding starts at offset 28.
        assertArrayEquals(new byte[] {1, 0, (byte) credBytes.length, (byte) (credBytes.length >> 8)},
                Arrays.copyOfRange(deleg, 24, 28));
        assertArrayEquals(credBytes, Arrays.copyOfRange(deleg, 28, deleg.length));
    }
}
