/*
 * Makes and checks RFC 1964 and RFC 4757 MIC tokens. Mode 1 picks the algorithms from the QOP and
 * key, builds the 8-byte header, checksums the header and message, encrypts the sequence number
 * with that checksum, and frames header, SND_SEQ and checksum with wrapToken. In mode 2, verify
 * strips the framing, checks the fixed fields, reads the algorithm from SGN_ALG, compares
 * checksums, and only then decrypts and stores the sequence number. Encryption type 4 is routed to
 * Rc4BytesWrapToken, and every other type to BytesWrapToken and SequenceNumberCipher.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 1964 / RFC 4757 MIC token: TOK_ID 01 01, SGN_ALG, four filler bytes
 * FF, SND_SEQ and SGN_CKSUM. Mode 1 makes the token of a message, mode 2
 * verifies a token against the message.
 */
class Krb5MicToken extends Krb5MechBase {

    private static final byte[] TOK_ID = {0x01, 0x01};
    private static final byte[] FILLER = {FF_BYTE, FF_BYTE, FF_BYTE, FF_BYTE};

    private final int mode;
    private final byte[] message;
    private final MessageProp messageProp;
    private final boolean initiator;
    private int sequenceNumber;

    private Krb5MicToken(int mode, byte[] message, MessageProp messageProp, int sequenceNumber, boolean initiator,
            EncryptionKey key) {
        this.mode = mode;
        this.message = message;
        this.messageProp = messageProp;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    static Krb5MicToken fromBytes(int mode, byte[] msg, int offset, int len, MessageProp msgProp, int seqNumber,
            boolean initiator, EncryptionKey key) throws GSSException {
        if (mode != 1 && mode != 2)
            throw new GSSException(GSSException.FAILURE);
        // Copies the caller's range, so later changes to the caller's array do not alter the
        // checksummed message.
        return new Krb5MicToken(mode, Arrays.copyOfRange(msg, offset, offset + len), msgProp, seqNumber,
                initiator, key);
    }

    @Override
    byte[] getTokenBytes() throws GSSException {
        if (mode != 1)
            throw new GSSException(GSSException.FAILURE);
        try {
            WrapAlgorithms algorithms = Krb5WrapToken.selectAlgorithms(messageProp.getQOP(), encryptionKey);
            int encType = algorithms.getEncryptionType();
            // Bytes 0 and 1 hold TOK_ID, bytes 2 and 3 the algorithm code, and bytes 4 to 7 the
            // filler.
            byte[] header = BytesWrapToken.concat(TOK_ID, algorithms.encodeEncryptionType(), FILLER);
            byte[] checksum = checksum(encType, header);
            // The checksum is computed first because it is the input to the sequence number
            // cipher.
            byte[] sndSeq = encType == 4
                ? Rc4BytesWrapToken.encryptSeqNumber(sequenceNumber, initiator, checksum, encryptionKey)
                : new SequenceNumberCipher().encryptSeqNumber(sequenceNumber, initiator, checksum, encryptionKey);
            // The token body is 8 header bytes, 8 SND_SEQ bytes, then the checksum; wrapToken adds
            // the framing.
            return wrapToken(BytesWrapToken.concat(header, sndSeq, checksum));
        } catch (GSSException e) {
            throw e;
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
        byte[] body = unwrapToken(token, offset, len);
        try {
            // Arrays.copyOf pads a short body with zeros, so a body under 8 bytes fails the TOK_ID
            // or filler test instead of throwing.
            byte[] header = Arrays.copyOf(body, 8);
            if (!Arrays.equals(Arrays.copyOf(header, 2), TOK_ID)
                    || !Arrays.equals(Arrays.copyOfRange(header, 4, 8), FILLER))
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            // The algorithm is taken from the token itself, so the checksum is verified with the
            // algorithm the sender named.
            int encType = WrapAlgorithms.decodeEncryptionType(Arrays.copyOfRange(header, 2, 4));
            byte[] sndSeq = Arrays.copyOfRange(body, 8, 16);
            // A body shorter than 16 bytes makes this range invalid, and the resulting exception
            // is reported as DEFECTIVE_TOKEN; a body of exactly 16 bytes yields an empty checksum,
            // which fails as BAD_MIC.
            byte[] checksum = Arrays.copyOfRange(body, 16, body.length);
            if (!MessageDigest.isEqual(checksum(encType, header), checksum))
                throw new GSSException(GSSException.BAD_MIC);
            // Runs only after the checksum has matched, and uses the same type 4 split as
            // getTokenBytes.
            sequenceNumber = encType == 4
                ? Rc4BytesWrapToken.decryptSeqNumber(sndSeq, initiator, checksum, encryptionKey)
                : new SequenceNumberCipher().decryptSeqNumber(sndSeq, initiator, checksum, encryptionKey);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Both branches checksum the message stored at construction; in mode 2 that is the message the
     * token is checked against.
     */
    private byte[] checksum(int encType, byte[] header) throws Exception {
        if (encType == 4)
            return Rc4BytesWrapToken.checksum(header, message, encryptionKey, KG_USAGE_RC4_SIGN);
        return BytesWrapToken.checksum(encType, header, message, encryptionKey);
    }
}
