/*
 * Tests the Kerberos GSS per-message token formats byte by byte. It covers the older wrap header
 * and its algorithm codes, the RC4-based wrap body, the newer wrap and MIC headers with their
 * flags and direction checks, the direction bytes of sequence numbers, and the channel binding
 * encoding. Each test builds tokens through the same classes a context uses, then checks the bytes
 * produced and the GSSException major code that refused input gets.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5TokenFormatsTest {

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void rfc1964AlgorithmCodes() throws Exception {
        // SGN_ALG and SEAL_ALG of the DES, RC4-HMAC and DES3 pairs; FF FF (no privacy) reads as 9
        int[][] pairs = {{2, 6}, {4, 7}, {5, 8}};
        byte[][] sgnAlg = {b(0, 0), b(0x11, 0), b(4, 0)};
        byte[][] sealAlg = {b(0, 0), b(0x10, 0), b(2, 0)};
        for (int i = 0; i < pairs.length; i++) {
            // Each pair's first value encodes to the sgnAlg octets and its second to the sealAlg
            // octets, and each set of octets decodes back to the same value.
            WrapAlgorithms algorithms = new WrapAlgorithms(pairs[i][0], pairs[i][1]);
            assertArrayEquals(sgnAlg[i], algorithms.encodeEncryptionType());
            assertArrayEquals(sealAlg[i], algorithms.encodeChecksumType());
            assertEquals(pairs[i][0], WrapAlgorithms.decodeEncryptionType(sgnAlg[i]));
            assertEquals(pairs[i][1], WrapAlgorithms.decodeChecksumType(sealAlg[i]));
        }
        // FF FF decodes to checksum type 9, and type 9 under encryption type 5 encodes as 02 00,
        // the same octets as the third pair.
        assertEquals(9, WrapAlgorithms.decodeChecksumType(b(0xff, 0xff)));
        assertArrayEquals(b(2, 0), new WrapAlgorithms(5, 9).encodeChecksumType());
        try {
            // 01 00 matches no encryption type, so the decoder reports DEFECTIVE_TOKEN.
            WrapAlgorithms.decodeEncryptionType(b(1, 0));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    public void rfc1964WrapHeaderAndParse() throws Exception {
        // The key picks the algorithms; the header is 02 01, SGN_ALG, SEAL_ALG or FF FF, FF FF
        EncryptionKey des3 = new EncryptionKey(16, new byte[24]);
        // selectAlgorithms picks the checksum type from the key's encryption type: 23 gives 7 and
        // 3 gives 6.
        assertEquals(7, Krb5WrapToken.selectAlgorithms(0, new EncryptionKey(23, new byte[16])).getChecksumType());
        assertEquals(6, Krb5WrapToken.selectAlgorithms(0, new EncryptionKey(3, new byte[8])).getChecksumType());
        MessageProp prop = new MessageProp(0, false);
        // The token reads the MessageProp it was given when it builds a header, so setting privacy
        // afterwards changes the next buildHeader result.
        Krb5WrapToken token = new BytesWrapToken(1, new byte[1], 0, 1, prop, 0, true, des3,
                Krb5WrapToken.selectAlgorithms(0, des3));
        assertArrayEquals(b(2, 1, 4, 0, 0xff, 0xff, 0xff, 0xff), token.buildHeader());
        prop.setPrivacy(true);
        assertArrayEquals(b(2, 1, 4, 0, 2, 0, 0xff, 0xff), token.buildHeader());

        // Without privacy the DES3 context reads a 20-byte SGN_CKSUM, the DES context 8 bytes
        byte[] sndSeq = b(1, 2, 3, 4, 5, 6, 7, 8);
        // The body is laid out as an 8-byte header, an 8-byte SND_SEQ, a 20-byte checksum and one
        // data byte 42, 37 bytes in all.
        byte[] body = BytesWrapToken.concat(b(2, 1, 4, 0, 0xff, 0xff, 0xff, 0xff), sndSeq, new byte[20], b(42));
        ParsedWrapToken parsed = token.parseToken(body);
        // The header's 04 00 reads as encryption type 5, and its FF FF reads as checksum type 9.
        assertEquals(5, parsed.encType);
        assertEquals(9, parsed.cksumType);
        assertArrayEquals(sndSeq, parsed.sndSeq);
        assertEquals(20, parsed.checksum.length);
        assertArrayEquals(b(42), parsed.data);
        EncryptionKey des = new EncryptionKey(3, new byte[8]);
        Krb5WrapToken desToken = new BytesWrapToken(1, new byte[1], 0, 1, prop, 0, true, des,
                Krb5WrapToken.selectAlgorithms(0, des));
        // With the des key the checksum is only 8 bytes long, so the 12 remaining zeros plus the
        // 42 count as data: 20 - 8 + 1 = 13 bytes.
        assertEquals(13, desToken.parseToken(body).data.length);
        // Changes the token ID from 02 01 to 02 02, which the parser refuses as DEFECTIVE_TOKEN.
        body[1] = 2;
        try {
            token.parseToken(body);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }

    @Test
    public void rc4WrapTokenBody() throws Exception {
        // RFC 4757: the acceptor unwraps the initiator's token with and without privacy; the initiator's own
        // direction bytes or a changed byte are refused
        EncryptionKey key = new EncryptionKey(23, b(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        WrapAlgorithms algorithms = Krb5WrapToken.selectAlgorithms(0, key);
        byte[] message = b(10, 20, 30);
        for (boolean privacy : new boolean[] {false, true}) {
            // Seals with sequence number 7 and the direction flag true. The first eight bytes are
            // the token ID, 11 00, then 10 00 or FF FF depending on privacy, then FF FF filler.
            byte[] body = new Rc4BytesWrapToken(1, message, 0, message.length, new MessageProp(0, privacy), 7, true,
                    key, algorithms).seal();
            assertArrayEquals(b(2, 1, 0x11, 0, privacy ? 0x10 : 0xff, privacy ? 0 : 0xff, 0xff, 0xff),
                    java.util.Arrays.copyOf(body, 8));
            // The prop starts with the opposite privacy setting, so the last assertion shows that
            // unseal sets privacy from the token.
            MessageProp prop = new MessageProp(0, !privacy);
            Krb5WrapToken unwrapped = new Rc4BytesWrapToken(2, prop, 0, false, key, algorithms).unseal(body);
            assertArrayEquals(message, unwrapped.encode());
            assertEquals(7, unwrapped.getSequenceNumber());
            assertEquals(privacy, prop.getPrivacy());
            try {
                // Unsealing with the direction flag true, the same flag the token was sealed with,
                // fails as BAD_MIC.
                new Rc4BytesWrapToken(2, prop, 0, true, key, algorithms).unseal(body);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
            // Flips one bit near the end of the sealed body, and the integrity check then fails
            // with BAD_MIC.
            body[body.length - 2] ^= 1;
            try {
                new Rc4BytesWrapToken(2, prop, 0, false, key, algorithms).unseal(body);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
            }
        }
    }

    @Test
    public void rfc4121Headers() throws Exception {
        // Wrap: 05 04, flags, FF, EC, RRC, 64-bit big-endian sequence number; flags SentByAcceptor 1, Sealed 2,
        // AcceptorSubkey 4
        byte flags = (byte) (WrapTokenFlags.SENT_BY_ACCEPTOR[0] | WrapTokenFlags.SEALED[0]
                | WrapTokenFlags.ACCEPTOR_SUBKEY[0]);
        // The flags are 1 | 2 | 4 = 7. EC 0x000C = 12 and RRC 0x001C = 28 are copied as given, and
        // the 32-bit number 0x01020304 fills the low half of the 64-bit field.
        byte[] wrap = Krb5CfxWrapToken.header(b(5, 4), flags, b(0, 12, 0, 28), 0x01020304);
        assertArrayEquals(b(5, 4, 7, 0xff, 0, 12, 0, 28, 0, 0, 0, 0, 1, 2, 3, 4), wrap);
        assertEquals(0x01020304, Krb5CfxWrapToken.sequenceNumber(wrap));

        // A token is refused before any crypto if its TOK_ID, filler or direction is wrong
        EncryptionKey key = new EncryptionKey(17, new byte[16]);
        // Flags 4 lacks SentByAcceptor, so a wrap token parsed with initiator true is refused as
        // BAD_MIC.
        byte[] initiatorWrap = BytesWrapToken.concat(
                Krb5CfxWrapToken.header(b(5, 4), (byte) 4, b(0, 12, 0, 0), 1), new byte[12]);
        assertMajor(GSSException.BAD_MIC, initiatorWrap, true, key);
        // A MIC token ID (04 04) with FF filler, handed to the wrap parser, is refused as
        // DEFECTIVE_TOKEN.
        byte[] mic = BytesWrapToken.concat(Krb5CfxWrapToken.header(b(4, 4), (byte) 4, b(0xff, 0xff, 0xff, 0xff), 1),
                new byte[12]);
        assertMajor(GSSException.DEFECTIVE_TOKEN, mic, false, key);
        Krb5CfxMicToken verifier = Krb5CfxMicToken.fromBytes(2, new byte[0], 0, 0, new MessageProp(false), 0, true,
                key, null);
        // For the MIC verifier the results swap: the MIC token fails as BAD_MIC, and the wrap
        // token, with its wrong token ID, fails as DEFECTIVE_TOKEN.
        for (byte[] token : new byte[][] {mic, initiatorWrap}) {
            try {
                verifier.verify(token, 0, token.length);
                fail();
            } catch (GSSException e) {
                assertEquals(token == mic ? GSSException.BAD_MIC : GSSException.DEFECTIVE_TOKEN, e.getMajor());
            }
        }
    }

    /**
     * Builds a wrap token from the bytes for the given side and expects createContext to fail with
     * the given major code. fail() throws AssertionError, which the catch for GSSException does
     * not take.
     */
    private static void assertMajor(int major, byte[] token, boolean initiator, EncryptionKey key) {
        try {
            Krb5CfxWrapToken.fromBytes(2, null, token, 0, token.length, new MessageProp(false), 0, initiator, key)
                .createContext();
            fail();
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }

    @Test
    public void sequenceNumberDirectionBytes() throws Exception {
        // The number little-endian, then 00 00 00 00 from the initiator or FF FF FF FF from the acceptor;
        // the receiver checks all four direction bytes
        EncryptionKey key = new EncryptionKey(17, new byte[16]);
        SequenceNumberCipher cipher = new SequenceNumberCipher();
        // 0x0102 in little-endian order is 02 01 00 00. With initiator true, 00 00 00 00 follows;
        // with false, FF FF FF FF follows.
        byte[] fromInitiator = cipher.encryptSeqNumber(0x0102, true, new byte[8], key);
        assertArrayEquals(b(2, 1, 0, 0, 0, 0, 0, 0), fromInitiator);
        assertArrayEquals(b(2, 1, 0, 0, 0xff, 0xff, 0xff, 0xff), cipher.encryptSeqNumber(0x0102, false, new byte[8], key));
        assertEquals(0x0102, cipher.decryptSeqNumber(fromInitiator, false, new byte[8], key));
        // Decoding with initiator true refuses its own direction bytes, and also bytes with only
        // three of the four FF. Any GSSException counts as a pass here.
        for (byte[] wrong : new byte[][] {fromInitiator, b(2, 1, 0, 0, 0xff, 0xff, 0xff, 0)}) {
            try {
                cipher.decryptSeqNumber(wrong, true, new byte[8], key);
                fail();
            } catch (GSSException e) {
                // expected
            }
        }
    }

    @Test
    public void channelBindingEncoding() throws Exception {
        // A null address stays null and encodes as two zero words; an address as type, length and bytes, little-endian
        ChannelBindingHash hash = new ChannelBindingHash(
                new ChannelBinding(null, InetAddress.getByAddress(b(127, 0, 0, 1)), b(9)));
        assertNull(hash.getInitiatorHostAddress());
        // The null initiator address is written as type 0 and length 0. The acceptor address is
        // written as type 2, length 4, then 127 0 0 1. The application data is written as length
        // 1, then 9. Each type and length word is four bytes, little-endian.
        assertArrayEquals(b(0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 127, 0, 0, 1, 1, 0, 0, 0, 9),
                hash.encodeBindings());
    }
}
