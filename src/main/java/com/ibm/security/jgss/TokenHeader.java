/*
 * Builds and parses the GSS-API initial-token framing around a mechanism token. Built from an OID
 * and inner bytes, it writes the framing with asn1Encode and predicts its size with
 * computeHeaderLength. Built from a stream or array, it reads the framing, works out the mechanism
 * and the inner-token length, and can read the inner token as well. Unframed SPNEGO follow-up
 * tokens are also accepted and reported as SPNEGO, with the whole token as inner token. DER
 * lengths of up to four bytes are handled, and every malformed or short input becomes
 * DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The RFC 2743 section 3.1 framing of an initial context token:
 * [APPLICATION 0] (0x60), its DER length, the mechanism OID TLV, then the
 * inner (mechanism) token.
 */
public class TokenHeader {

    private static final int TOKEN_ID = 0x60;
    private static final int OID_TAG = 0x06;

    private Oid mechanism;
    private int mechTokenLen;
    private byte[] mechToken;

    /**
     * Frames an inner token for the mechanism.
     */
    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
        // A null mechToken throws NullPointerException here.
        this.mechTokenLen = mechToken.length;
    }

    /**
     * Reads the framing, leaving the stream at the inner token.
     */
    public TokenHeader(InputStream is) throws GSSException {
        this(is, false);
    }

    /**
     * Reads the framing and, if keepToken, the inner token.
     */
    public TokenHeader(InputStream is, boolean keepToken) throws GSSException {
        try {
            if (is.markSupported()) {
                // At most six bytes are read before reset (tag, first length byte and up to four
                // more), so a read limit of 8 keeps the mark valid.
                is.mark(8);
            }
            int tag = is.read();
            if (tag != TOKEN_ID) {
                // Later SPNEGO legs (RFC 4178) come unframed as [0] or [1]:
                // the whole token is the inner token.
                if ((tag != 0xa0 && tag != 0xa1) || !is.markSupported()) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                // Example: a1 82 01 00 gives first 0x82 and len 256, so the inner length is 2 + 2
                // + 256 = 260, the whole TLV.
                int first = is.read();
                int len = readLength(is, first);
                // Rewinds to the tag, so the inner token starts with the SPNEGO TLV itself,
                // whether it is read below or left in the stream.
                is.reset();
                mechanism = GSSManagerImpl.MECH_TYPE_SPNEGO;
                mechTokenLen = 2 + extraLengthBytes(first) + len;
            } else {
                // len covers the OID TLV plus the inner token.
                int len = readLength(is, is.read());
                if (is.read() != OID_TAG) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                int first = is.read();
                int oidLen = readLength(is, first);
                // Example: 60 20 06 09 followed by nine OID bytes has len 32 and oidTlvLen 2 + 0 +
                // 9 = 11, leaving an inner token of 21 bytes.
                int oidTlvLen = 2 + extraLengthBytes(first) + oidLen;
                // An OID longer than the outer length is rejected, since it would make
                // mechTokenLen negative.
                if (oidTlvLen > len) {
                    throw new GSSException(GSSException.DEFECTIVE_TOKEN);
                }
                // Oid(byte[]) needs the full TLV, so the tag and length consumed above are written
                // again in front of the contents.
                ByteArrayOutputStream der = new ByteArrayOutputStream();
                der.write(OID_TAG);
                writeLength(der, oidLen);
                der.write(readFully(is, oidLen));
                mechanism = new Oid(der.toByteArray());
                mechTokenLen = len - oidTlvLen;
            }
            // Without keepToken the stream is left at the inner token and getMechToken returns
            // null.
            if (keepToken) {
                mechToken = readFully(is, mechTokenLen);
            }
        } catch (IOException e) {
            // An IOException from the stream is reported as a defective token, with the cause
            // kept.
            GSSException ge = new GSSException(GSSException.DEFECTIVE_TOKEN);
            ge.initCause(e);
            throw ge;
        }
    }

    public TokenHeader(byte[] token, boolean keepToken) throws GSSException {
        this(new ByteArrayInputStream(token), keepToken);
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }

    public byte[] getMechToken() {
        return mechToken;
    }

    public byte[] asn1Encode() throws GSSException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        asn1Encode(os);
        return os.toByteArray();
    }

    public void asn1Encode(OutputStream os) throws GSSException {
        try {
            byte[] oid = mechanism.getDER();
            os.write(TOKEN_ID);
            // getDER gives the full OID TLV, so the outer length is the OID TLV plus the inner
            // token.
            writeLength(os, oid.length + mechToken.length);
            os.write(oid);
            os.write(mechToken);
            os.flush();
        } catch (IOException e) {
            GSSException ge = new GSSException(GSSException.FAILURE);
            ge.initCause(e);
            throw ge;
        }
    }

    /**
     * Returns the number of bytes asn1Encode writes.
     */
    public int getEncodedLength() throws GSSException {
        // Example: an 11-byte OID TLV and a 100-byte inner token give 2 + 0 + 11 = 13 header
        // bytes, 113 in total.
        return computeHeaderLength(mechanism, mechTokenLen) + mechTokenLen;
    }

    /**
     * Returns the length of the framing put before an inner token of
     * innerLen bytes.
     */
    public static int computeHeaderLength(Oid mechanism, int innerLen)
            throws GSSException {
        int oidLen = mechanism.getDER().length;
        // The 2 counts the 0x60 tag and the first length byte.
        return 2 + lengthBytes(oidLen + innerLen) + oidLen;
    }

    // Number of bytes a DER length of len takes after its first byte
    private static int lengthBytes(int len) {
        // Example: 300 is at least 0x80 and shifts go 300, 1, 0, so two bytes follow. A value of
        // 100 needs none.
        int n = 0;
        if (len >= 0x80) {
            for (; len != 0; len >>>= 8) {
                n++;
            }
        }
        return n;
    }

    // Number of bytes that follow a read length's first byte
    private static int extraLengthBytes(int first) {
        // Called only with a first byte that readLength has already accepted.
        return first < 0x80 ? 0 : first & 0x7f;
    }

    private static int readLength(InputStream is, int first)
            throws IOException, GSSException {
        if (first < 0x80) {
            // A first byte of -1 means end of stream.
            if (first < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            return first;
        }
        int n = first & 0x7f;
        // 0x80, the indefinite form, and lengths of more than four bytes are rejected.
        if (n == 0 || n > 4) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            int b = is.read();
            if (b < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            // Example: 82 01 00 reads 0x01 and then 0x00, yielding 256.
            len = (len << 8) | b;
        }
        // Four bytes starting at 0x80 or above overflow into a negative int and are rejected.
        if (len < 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return len;
    }

    private static void writeLength(OutputStream os, int len) throws IOException {
        int n = lengthBytes(len);
        if (n == 0) {
            // write(int) keeps only the low eight bits, so each call emits one byte.
            os.write(len);
            return;
        }
        // Example: 300 is written as 82 01 2c.
        os.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--) {
            os.write(len >>> (8 * i));
        }
    }

    private static byte[] readFully(InputStream is, int len)
            throws IOException, GSSException {
        byte[] b = new byte[len];
        int off = 0;
        while (off < len) {
            int n = is.read(b, off, len - off);
            // End of stream before len bytes arrive makes the token defective. A len of 0 returns
            // an empty array.
            if (n < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            off += n;
        }
        return b;
    }
}
