/*
 * Builds and opens RFC 1964 style wrap tokens for the DES family. seal pads the data behind a
 * confounder, checksums the header plus the padded body, encrypts the sequence number with that
 * checksum and, when privacy is requested, encrypts the body. unseal reverses this, decrypting
 * before the checksum check, and returns a new mode 3 token whose data is the unpadded plaintext.
 * The mode set at construction decides which of getTokenBytes, createContext and encode may be
 * called; the other two throw FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 1964 wrap token of the DES and DES3 algorithms: mode 1 wraps the
 * data, mode 2 unwraps a token into a mode 3 token holding the data.
 */
class BytesWrapToken extends Krb5WrapToken {

    private static final String DES_CBC = "DES/CBC/NoPadding";

    protected byte[] data = null;

    BytesWrapToken(int mode, byte[] bytes, int offset, int length, MessageProp messageProp,
            int sequenceNumber, boolean initiator, EncryptionKey sessionKey, WrapAlgorithms algorithms)
        throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
        // In mode 2 the bytes are a framed token, so the framing is stripped now and only the body
        // is kept. Any other mode keeps a copy of the caller's range.
        if (mode == 2) {
            data = unwrapToken(bytes, offset, length);
        } else {
            data = Arrays.copyOfRange(bytes, offset, offset + length);
        }
    }

    protected BytesWrapToken(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator,
            EncryptionKey sessionKey, WrapAlgorithms algorithms) throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
    }

    @Override
    byte[] getTokenBytes() throws GSSException {
        // Only a mode 1 token holds plaintext to seal.
        if (mode != 1)
            throw new GSSException(GSSException.FAILURE);
        return wrapToken(seal());
    }

    // The token body (the token without its framing)
    byte[] seal() throws GSSException {
        try {
            int encType = algorithms.getEncryptionType();
            byte[] header = buildHeader();
            byte[] body = pad(data, BLOCK_LEN);
            // The checksum covers the padded plaintext, not the ciphertext, and it also feeds the
            // sequence number cipher. The order checksum, then sequence number, then encryption
            // must therefore stay as it is.
            checksum = checksum(encType, header, body, sessionKey);
            byte[] sndSeq = new SequenceNumberCipher().encryptSeqNumber(sequenceNumber, initiator, checksum, sessionKey);
            if (messageProp.getPrivacy())
                body = crypt(encType, body, sessionKey, Cipher.ENCRYPT_MODE);
            // Layout is header, encrypted sequence number, checksum, then the body, which is
            // ciphertext only when privacy was requested.
            return concat(header, sndSeq, checksum, body);
        } catch (GSSException e) {
            // GSSExceptions pass through unchanged; any other failure becomes FAILURE carrying the
            // exception text.
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    @Override
    Krb5MechBase createContext() throws GSSException {
        if (mode != 2)
            throw new GSSException(GSSException.FAILURE);
        return unseal(data);
    }

    // Checks and unwraps the token body (the token without its framing)
    Krb5WrapToken unseal(byte[] body) throws GSSException {
        try {
            ParsedWrapToken token = parseToken(body);
            // Any checksum type other than 9 marks the body as encrypted, so it is decrypted first
            // and the checksum is then recomputed over the header and the plaintext.
            boolean sealed = token.cksumType != 9;
            byte[] plain = sealed ? crypt(token.encType, token.data, sessionKey, Cipher.DECRYPT_MODE) : token.data;
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(checksum(token.encType, token.header, plain, sessionKey), token.checksum))
                throw new GSSException(GSSException.BAD_MIC);
            // The sequence number is decrypted only after the checksum has matched, using the
            // received checksum as the cipher input.
            int seq = new SequenceNumberCipher().decryptSeqNumber(token.sndSeq, initiator, token.checksum, sessionKey);
            // The same MessageProp object goes into the result, so the caller sees whether the
            // peer sealed the data.
            messageProp.setPrivacy(sealed);
            BytesWrapToken result = new BytesWrapToken(3, messageProp, seq, initiator, sessionKey, algorithms);
            result.data = unpad(plain);
            return result;
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            // Parse or cipher errors, such as a truncated body, are reported as DEFECTIVE_TOKEN
            // rather than FAILURE.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    @Override
    byte[] encode() throws GSSException {
        // Only the mode 3 token returned by unseal holds unwrapped data.
        if (mode != 3)
            throw new GSSException(GSSException.FAILURE);
        return data;
    }

    // SGN_CKSUM: DES MAC MD5 (RFC 1964), or HMAC SHA1 DES3-KD for the DES3 algorithms
    static byte[] checksum(int encType, byte[] header, byte[] data, EncryptionKey key) throws Exception {
        byte[] input = concat(header, data);
        // Type 5 uses the keyed checksum directly. Every other type takes the MD5 of header and
        // data, encrypts it with DES-CBC under the key, and keeps the final cipher block as the
        // MAC.
        if (encType == 5)
            return new Checksum(Checksum.CKSUMTYPE_HMAC_SHA1_DES3, input, key, Des3EType.KD_GSS_DES_MIC).getBytes();
        byte[] md5 = new Checksum(Checksum.CKSUMTYPE_RSA_MD5, input).getBytes();
        byte[] mac = des(key.getBytes(), md5, Cipher.ENCRYPT_MODE);
        // Keeps the last BLOCK_LEN bytes, which is the final CBC block.
        return Arrays.copyOfRange(mac, mac.length - BLOCK_LEN, mac.length);
    }

    // DES-CBC under the key XOR F0 (RFC 1964), or DES3-CBC under the key, both with a zero IV
    private static byte[] crypt(int encType, byte[] data, EncryptionKey key, int cipherMode) throws Exception {
        if (encType == 5)
            return Des3EType.des3encrypt(data, null, key.getBytes(), cipherMode);
        return des(xorF0(key.getBytes()), data, cipherMode);
    }

    private static byte[] des(byte[] key, byte[] data, int cipherMode) throws Exception {
        Cipher cipher = Cipher.getInstance(DES_CBC);
        // A fresh IV of one block is made on every call, so no cipher state carries over between
        // calls.
        cipher.init(cipherMode, makeDesKey(key), new IvParameterSpec(new byte[BLOCK_LEN]));
        return cipher.doFinal(data);
    }

    static byte[] xorF0(byte[] key) {
        byte[] result = new byte[key.length];
        for (int i = 0; i < key.length; i++)
            result[i] = (byte) (key[i] ^ 0xf0);
        return result;
    }

    // A confounder, the data, and 1 to blockSize padding bytes each holding the padding length
    static byte[] pad(byte[] data, int blockSize) {
        // At least one padding byte is always added. With blockSize 8, 13 data bytes get 3 bytes
        // of value 3, and 16 data bytes get a full block of 8 bytes of value 8.
        int padLength = blockSize - data.length % blockSize;
        byte[] padding = new byte[padLength];
        Arrays.fill(padding, (byte) padLength);
        // The confounder block sits before the data. unpad drops exactly BLOCK_LEN bytes from the
        // front, so both methods must use the same length.
        return concat(Confounder.generate(BLOCK_LEN), data, padding);
    }

    static byte[] unpad(byte[] body) {
        // Drops the leading confounder and as many trailing bytes as the last byte says. For
        // example, with a block length of 8, a 24-byte body ending in 3 yields bytes 8 through 20.
        return Arrays.copyOfRange(body, BLOCK_LEN, body.length - body[body.length - 1]);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
