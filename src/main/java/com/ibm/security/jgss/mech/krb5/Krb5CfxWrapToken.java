/*
 * Builds and opens RFC 4121 wrap tokens. In mode 1, getTokenBytes either encrypts the data
 * followed by the header with EC and RRC zero, or appends a checksum over the data plus a zeroed
 * header and records the checksum length in EC. In mode 2, createContext checks the fixed bytes
 * and direction, undoes the RRC rotation, then decrypts or recomputes the checksum. It returns a
 * mode 3 token with the plaintext, the flags and the peer's sequence number, read through getData
 * and getSequenceNumber. Privacy is reported on the shared MessageProp.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4121 wrap token (encryption types 17 and 18): TOK_ID 05 04, flags,
 * filler FF, EC, RRC and the 64-bit sequence number, then the encrypted data
 * and header, or the data and its checksum. Mode 1 wraps the data, mode 2
 * unwraps a token into a mode 3 token holding the data.
 */
class Krb5CfxWrapToken extends Krb5MechBase {

    /**
     * Two TOK_ID bytes, flags, filler, two-byte EC, two-byte RRC and eight sequence-number bytes.
     */
    static final int HEADER_LEN = 16;

    private static final byte[] TOK_ID = {0x05, 0x04};

    private final int mode;
    private final byte flags;
    private final byte[] data;
    private final MessageProp messageProp;
    private final int sequenceNumber;
    private final boolean initiator;

    private Krb5CfxWrapToken(int mode, byte flags, byte[] data, MessageProp messageProp, int sequenceNumber,
            boolean initiator, EncryptionKey key) {
        this.mode = mode;
        this.flags = flags;
        this.data = data;
        this.messageProp = messageProp;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = key;
    }

    static Krb5CfxWrapToken fromBytes(int mode, byte[] flags, byte[] data, int offset, int len,
            MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
        return create(mode, flags, Arrays.copyOfRange(data, offset, offset + len), msgProp, seqNumber, initiator, key);
    }

    static Krb5CfxWrapToken fromStream(int mode, byte[] flags, InputStream in, MessageProp msgProp,
            int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
        // readAll takes the rest of the stream as the data or token.
        return create(mode, flags, StreamWrapToken.readAll(in), msgProp, seqNumber, initiator, key);
    }

    private static Krb5CfxWrapToken create(int mode, byte[] flags, byte[] data, MessageProp msgProp,
            int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
        if (mode != 1 && mode != 2)
            throw new GSSException(GSSException.FAILURE);
        // A mode 2 token reads its flags from the received bytes later, so the caller's flags are
        // not used.
        return new Krb5CfxWrapToken(mode, mode == 1 ? flags[0] : 0, data, msgProp, seqNumber, initiator, key);
    }

    @Override
    byte[] getTokenBytes() throws GSSException {
        if (mode != 1)
            throw new GSSException(GSSException.FAILURE);
        try {
            int usage = initiator ? KG_USAGE_INITIATOR_SEAL : KG_USAGE_ACCEPTOR_SEAL;
            // The SEALED bit of this token's flags chooses between the encrypted layout and the
            // checksummed layout.
            if ((flags & WrapTokenFlags.SEALED[0]) != 0) {
                // EC and RRC are zero, meaning no extra padding and no rotation; the encrypted
                // copy of the header carries them as zero too.
                byte[] header = header(TOK_ID, flags, new byte[4], sequenceNumber);
                byte[] cipher = EncryptionType.getInstance(encryptionKey.getEType())
                    .encrypt(BytesWrapToken.concat(data, header), encryptionKey.getBytes(), usage);
                return BytesWrapToken.concat(header, cipher);
            }
            // The checksum is taken over a header with EC and RRC zero, while the header sent has
            // EC set; the receiver zeroes EC again before checking.
            byte[] checksum = Krb5CfxMicToken.checksum(
                    BytesWrapToken.concat(data, header(TOK_ID, flags, new byte[4], sequenceNumber)),
                    encryptionKey, usage);
            // EC is big-endian in bytes 4 and 5, so a 12-byte checksum gives 00 0C, and RRC stays
            // 00 00.
            byte[] ecRrc = {0, (byte) checksum.length, 0, 0};
            return BytesWrapToken.concat(header(TOK_ID, flags, ecRrc, sequenceNumber), data, checksum);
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
        debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
        // Fixed-field errors throw DEFECTIVE_TOKEN before the direction is checked.
        if (data.length < HEADER_LEN || !Arrays.equals(Arrays.copyOf(data, 2), TOK_ID) || data[3] != FF_BYTE)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        byte tokenFlags = data[2];
        checkDirection(tokenFlags, initiator);
        try {
            // Big-endian 16-bit fields: bytes 00 0C give EC 12, and bytes 00 1C give RRC 28.
            int ec = (data[4] & 0xff) << 8 | data[5] & 0xff;
            int rrc = (data[6] & 0xff) << 8 | data[7] & 0xff;
            // Rotating left by RRC restores the sender's order: RRC 28 moves the first 28 bytes to
            // the end. Because of the modulo, an RRC larger than the body wraps, so RRC 10 on a
            // 4-byte body acts as 2.
            byte[] body = rotateLeft(Arrays.copyOfRange(data, HEADER_LEN, data.length), rrc);
            byte[] header = Arrays.copyOf(data, HEADER_LEN);
            // RRC is cleared in the local copy of the header because the sender encrypted or
            // checksummed the header with RRC zero.
            header[6] = header[7] = 0;
            int usage = initiator ? KG_USAGE_ACCEPTOR_SEAL : KG_USAGE_INITIATOR_SEAL;
            boolean sealed = (tokenFlags & WrapTokenFlags.SEALED[0]) != 0;
            byte[] plain;
            if (sealed) {
                EncryptionType type = EncryptionType.getInstance(encryptionKey.getEType());
                type.decrypt(body, encryptionKey.getBytes(), usage);
                byte[] decrypted = type.decryptedData(body);
                // The last 16 decrypted bytes must equal the received header with RRC cleared;
                // otherwise the token fails with BAD_MIC.
                if (!Arrays.equals(Arrays.copyOfRange(decrypted, decrypted.length - HEADER_LEN, decrypted.length), header))
                    throw new GSSException(GSSException.BAD_MIC);
                // Drops the trailing header and EC filler bytes: 40 decrypted bytes with EC 0
                // leave 24 data bytes.
                plain = Arrays.copyOf(decrypted, decrypted.length - HEADER_LEN - ec);
            } else {
                // Here EC holds the checksum length, so the last ec bytes of the body are the
                // checksum and the rest is the data.
                plain = Arrays.copyOf(body, body.length - ec);
                // EC is cleared as well, matching the zeroed header the sender checksummed.
                header[4] = header[5] = 0;
                byte[] checksum = Krb5CfxMicToken.checksum(BytesWrapToken.concat(plain, header), encryptionKey, usage);
                if (!MessageDigest.isEqual(checksum, Arrays.copyOfRange(body, body.length - ec, body.length)))
                    throw new GSSException(GSSException.BAD_MIC);
            }
            messageProp.setPrivacy(sealed);
            // The sequence number comes from received bytes 12 to 15, the low half of the 64-bit
            // field.
            return new Krb5CfxWrapToken(3, tokenFlags, plain, messageProp, sequenceNumber(data), initiator,
                    encryptionKey);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // Other errors, such as the negative copy length an EC larger than the body produces,
            // become DEFECTIVE_TOKEN.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    byte[] getData() {
        return data;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    // TOK_ID, flags, FF, four bytes (EC and RRC, or filler) and the 64-bit big-endian sequence number
    static byte[] header(byte[] tokId, byte flags, byte[] middle, int seqNumber) {
        // The upper four bytes stay zero, so only the 32-bit value is written into the 64-bit
        // field.
        byte[] seq = new byte[8];
        byte[] low = new byte[4];
        writeIntBE(seqNumber, low);
        System.arraycopy(low, 0, seq, 4, 4);
        return BytesWrapToken.concat(tokId, new byte[] {flags, FF_BYTE}, middle, seq);
    }

    static int sequenceNumber(byte[] token) {
        return readIntBE(Arrays.copyOfRange(token, 12, HEADER_LEN));
    }

    // A token from the peer has SentByAcceptor set exactly when this side is the initiator
    static void checkDirection(byte flags, boolean initiator) throws GSSException {
        // A peer's token must carry SENT_BY_ACCEPTOR exactly when this side is the initiator; a
        // token this side sent itself therefore fails with BAD_MIC.
        if (((flags & WrapTokenFlags.SENT_BY_ACCEPTOR[0]) != 0) != initiator)
            throw new GSSException(GSSException.BAD_MIC);
    }

    // Undoes the right rotation by rrc bytes of RFC 4121 section 4.2.5
    private static byte[] rotateLeft(byte[] body, int rrc) {
        byte[] result = new byte[body.length];
        for (int i = 0; i < body.length; i++)
            result[i] = body[(i + rrc) % body.length];
        return result;
    }
}
