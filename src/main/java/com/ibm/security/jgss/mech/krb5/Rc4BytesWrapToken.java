/*
 * Builds and checks RFC 4757 wrap tokens on top of BytesWrapToken, which supplies the header,
 * padding, framing and the mode-3 result holder. Sealing computes the checksum over header and
 * padded data first, because the sequence-number key is derived from that checksum and the data
 * key from the sequence number. Unsealing runs the same chain backwards: it decrypts the sequence
 * number with the received checksum, derives the data key from that number, decrypts, and
 * recomputes the checksum to compare. Every key is derived per message from the session key
 * through nested HMAC-MD5.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4757 (RC4-HMAC) wrap token: mode 1 wraps the data, mode 2 unwraps a
 * token into a mode 3 token holding the data.
 */
class Rc4BytesWrapToken extends BytesWrapToken {

    private static final String HMAC_MD5 = "HmacMD5";
    private static final String RC4 = "ARCFOUR";
    private static final byte[] SIGNATURE_KEY = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    Rc4BytesWrapToken(int mode, byte[] bytes, int offset, int length, MessageProp messageProp,
            int sequenceNumber, boolean initiator, EncryptionKey sessionKey, WrapAlgorithms algorithms)
        throws GSSException {
        super(mode, bytes, offset, length, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
    }

    /**
     * Creates a token without data; callers set data afterwards, as unseal and Rc4StreamWrapToken
     * do.
     */
    protected Rc4BytesWrapToken(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator,
            EncryptionKey sessionKey, WrapAlgorithms algorithms) throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
    }

    // The token body (the token without its framing)
    @Override
    byte[] seal() throws GSSException {
        try {
            byte[] header = buildHeader();
            byte[] body = pad(data, 1);
            // The checksum covers the header and the padded plaintext, so the receiver can check
            // it only after decryption.
            checksum = checksum(header, body, sessionKey, KG_USAGE_RC4_SEAL);
            // The sequence number is encrypted under a key derived from this checksum, so the
            // checksum must be computed first.
            byte[] sndSeq = encryptSeqNumber(sequenceNumber, initiator, checksum, sessionKey);
            // Only the body is encrypted, under a key that depends on the sequence number; without
            // privacy the padded data travels in clear but stays covered by the checksum.
            if (messageProp.getPrivacy())
                body = rc4(cryptKey(sessionKey, sequenceNumber), body);
            return concat(header, sndSeq, checksum, body);
        } catch (GSSException e) {
            // GSSExceptions pass through unchanged so their major codes survive; any other
            // failure, such as a missing algorithm, becomes FAILURE.
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    // Checks and unwraps the token body (the token without its framing)
    @Override
    Krb5WrapToken unseal(byte[] body) throws GSSException {
        try {
            ParsedWrapToken token = parseToken(body);
            // The sequence number is needed before decryption because the data key is derived from
            // it; the direction bytes are checked inside decryptSeqNumber.
            int seq = decryptSeqNumber(token.sndSeq, initiator, token.checksum, sessionKey);
            // A token whose decoded checksum type is 9 is treated as unencrypted and its data is
            // used as received; any other type means RC4 decryption.
            boolean sealed = token.cksumType != 9;
            byte[] plain = sealed ? rc4(cryptKey(sessionKey, seq), token.data) : token.data;
            // The checksum is recomputed over the decrypted but still padded data, exactly as seal
            // computed it, and compared over the whole array with MessageDigest.isEqual; a
            // mismatch is BAD_MIC.
            if (!MessageDigest.isEqual(checksum(token.header, plain, sessionKey, KG_USAGE_RC4_SEAL), token.checksum))
                throw new GSSException(GSSException.BAD_MIC);
            // The caller's MessageProp reports whether the message was encrypted, and the same
            // object goes into the result token.
            messageProp.setPrivacy(sealed);
            Rc4BytesWrapToken result = new Rc4BytesWrapToken(3, messageProp, seq, initiator, sessionKey, algorithms);
            // Padding is removed only after the checksum has matched.
            result.data = unpad(plain);
            return result;
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // Parse and crypto errors other than GSSException mark the token as DEFECTIVE_TOKEN.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    // SGN_CKSUM: HMAC-MD5 under the signature key of MD5(usage, header, data), cut to 8 bytes
    static byte[] checksum(byte[] header, byte[] data, EncryptionKey key, int usage) throws Exception {
        // usage is written through intToBytes ahead of the header and data, so the same data under
        // another usage number gives a different digest.
        byte[] md5 = new Checksum(Checksum.CKSUMTYPE_RSA_MD5,
                concat(intToBytes(usage), header, data)).getBytes();
        // The inner HMAC turns the session key and SIGNATURE_KEY into the signing key; the outer
        // HMAC signs the MD5 digest.
        return Arrays.copyOf(hmacMd5(hmacMd5(key.getBytes(), SIGNATURE_KEY), md5), BLOCK_LEN);
    }

    // SND_SEQ: the big-endian sequence number and four direction bytes, RC4-encrypted
    static byte[] encryptSeqNumber(int seqNumber, boolean initiator, byte[] checksum, EncryptionKey key)
        throws Exception {
        byte[] plain = new byte[BLOCK_LEN];
        writeIntBE(seqNumber, plain);
        // Example: the initiator sending number 5 encrypts 00 00 00 05 followed by ZERO_BYTE fill,
        // while the acceptor fills with FF_BYTE instead.
        Arrays.fill(plain, 4, BLOCK_LEN, initiator ? ZERO_BYTE : FF_BYTE);
        return rc4(seqKey(key, checksum), plain);
    }

    static int decryptSeqNumber(byte[] sndSeq, boolean initiator, byte[] checksum, EncryptionKey key)
        throws Exception {
        byte[] plain = rc4(seqKey(key, checksum), sndSeq);
        for (int i = 4; i < BLOCK_LEN; i++) {
            // The peer used the opposite fill, so an initiator expects FF_BYTE and an acceptor
            // ZERO_BYTE; a token from the own side or under a wrong key fails as BAD_MIC.
            if (plain[i] != (initiator ? FF_BYTE : ZERO_BYTE))
                throw new GSSException(GSSException.BAD_MIC);
        }
        return readIntBE(plain);
    }

    private static byte[] seqKey(EncryptionKey key, byte[] checksum) throws Exception {
        // Keyed by the token's checksum, so each message gets its own sequence key.
        return hmacMd5(hmacMd5(key.getBytes(), intToBytes(0)), checksum);
    }

    private static byte[] cryptKey(EncryptionKey key, int seqNumber) throws Exception {
        byte[] seq = new byte[4];
        writeIntBE(seqNumber, seq);
        // The data key is derived from the xorF0 form of the session key and then from the four
        // big-endian sequence bytes, so it changes with every message number.
        return hmacMd5(hmacMd5(BytesWrapToken.xorF0(key.getBytes()), intToBytes(0)), seq);
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        // A new Mac on each call, so no state is shared between calls or threads.
        Mac mac = Mac.getInstance(HMAC_MD5);
        mac.init(new SecretKeySpec(key, HMAC_MD5));
        return mac.doFinal(data);
    }

    private static byte[] rc4(byte[] key, byte[] data) throws Exception {
        // RC4 is a stream cipher, so ENCRYPT_MODE also decrypts; a fresh Cipher on each call
        // restarts the keystream for each key.
        Cipher cipher = Cipher.getInstance(RC4);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, RC4));
        return cipher.doFinal(data);
    }
}
