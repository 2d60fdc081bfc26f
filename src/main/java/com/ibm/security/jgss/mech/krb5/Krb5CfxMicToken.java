/*
 * Makes and checks RFC 4121 MIC tokens. The 16-byte header comes from Krb5CfxWrapToken.header, and
 * the checksum covers the message followed by that header. A mode 1 token produces header plus
 * checksum. A mode 2 token is checked by verify, which tests the fixed bytes and the direction,
 * recomputes the checksum with the peer's key usage, and only then stores the peer's sequence
 * number for getSequenceNumber.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4121 MIC token (encryption types 17 and 18): TOK_ID 04 04, flags,
 * five filler bytes FF, the 64-bit sequence number and the checksum of the
 * message and header. Mode 1 makes the token, mode 2 verifies one.
 */
class Krb5CfxMicToken extends Krb5MechBase {

    private static final byte[] TOK_ID = {0x04, 0x04};
    /**
     * Header bytes 4 to 7; byte 3, the fifth FF, is added by header().
     */
    private static final byte[] FILLER = {FF_BYTE, FF_BYTE, FF_BYTE, FF_BYTE};

    private final int mode;
    private final byte[] message;
    private final byte[] flags;
    private final boolean initiator;
    private int sequenceNumber;

    private Krb5CfxMicToken(int mode, byte[] message, int sequenceNumber, boolean initiator, EncryptionKey key,
            byte[] flags) {
        this.mode = mode;
        this.message = message;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = key;
        this.flags = flags;
    }

    static Krb5CfxMicToken fromBytes(int mode, byte[] msg, int offset, int len, MessageProp msgProp,
            int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        if (mode != 1 && mode != 2)
            throw new GSSException(GSSException.FAILURE);
        // Copies the caller's range, so later changes to the caller's array do not alter the
        // checksum input.
        return new Krb5CfxMicToken(mode, Arrays.copyOfRange(msg, offset, offset + len), seqNumber, initiator,
                key, flags);
    }

    @Override
    byte[] getTokenBytes() throws GSSException {
        if (mode != 1)
            throw new GSSException(GSSException.FAILURE);
        // Only flags[0] becomes the flags byte.
        byte[] header = Krb5CfxWrapToken.header(TOK_ID, flags[0], FILLER, sequenceNumber);
        try {
            // The token is the header followed by the checksum, with no outer framing.
            return BytesWrapToken.concat(header, checksum(BytesWrapToken.concat(message, header), encryptionKey,
                    initiator ? KG_USAGE_INITIATOR_SIGN : KG_USAGE_ACCEPTOR_SIGN));
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    @Override
    Krb5MechBase createContext() throws GSSException {
        if (mode != 2)
            throw new GSSException(GSSException.FAILURE);
        return this;
    }

    // Checks the token against the message and takes its sequence number
    void verify(byte[] token, int offset, int len) throws GSSException {
        byte[] tok = Arrays.copyOfRange(token, offset, offset + len);
        debug.out(Debug.OPTS_CAT_MIC, tok);
        // Short tokens and wrong fixed bytes are rejected with DEFECTIVE_TOKEN before any
        // cryptography runs; tok[3] is the fifth filler byte, which lies outside FILLER.
        if (len < Krb5CfxWrapToken.HEADER_LEN || !Arrays.equals(Arrays.copyOf(tok, 2), TOK_ID)
                || tok[3] != FF_BYTE || !Arrays.equals(Arrays.copyOfRange(tok, 4, 8), FILLER))
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        // A token whose direction flag does not match this side fails with BAD_MIC.
        Krb5CfxWrapToken.checkDirection(tok[2], initiator);
        byte[] header = Arrays.copyOf(tok, Krb5CfxWrapToken.HEADER_LEN);
        byte[] expected;
        try {
            // Uses the opposite usage from getTokenBytes: the token came from the peer, so an
            // initiator checks with the acceptor's sign usage.
            expected = checksum(BytesWrapToken.concat(message, header), encryptionKey,
                    initiator ? KG_USAGE_ACCEPTOR_SIGN : KG_USAGE_INITIATOR_SIGN);
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        // Everything after the header counts as the checksum, so extra or missing trailing bytes
        // fail the comparison.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(tok, Krb5CfxWrapToken.HEADER_LEN, len)))
            throw new GSSException(GSSException.BAD_MIC);
        // The sequence number is read only after the checksum has matched.
        sequenceNumber = Krb5CfxWrapToken.sequenceNumber(tok);
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    // The HMAC-SHA1-96 checksum of the key's encryption type (RFC 3962)
    static byte[] checksum(byte[] data, EncryptionKey key, int usage) throws Exception {
        // Any etype other than 17 gets the AES256 checksum type.
        int type = key.getEType() == 17 ? Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128 : Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256;
        return new Checksum(type, data, key, usage).getBytes();
    }
}
