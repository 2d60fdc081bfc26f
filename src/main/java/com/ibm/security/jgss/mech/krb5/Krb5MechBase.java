/*
 * Provides shared helpers for Kerberos GSS tokens and the contexts that subclasses implement.
 * wrapToken prefixes a token body with a header carrying the Kerberos mechanism OID. unwrapToken
 * and readToken parse such a header, from an array slice or from a stream, reject any other
 * mechanism, and return the inner token. The remaining static helpers pack and unpack integers in
 * either byte order and build JCE DES or AES keys. All error text comes from the decoded messages
 * table, which the static initializer fills at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Krb5MechBase {

    /**
     * Subclasses return their serialized token; wrapToken can then add the mechanism header to it.
     */
    abstract byte[]        getTokenBytes()
        throws GSSException;

    abstract Krb5MechBase  createContext()
        throws GSSException;

    byte[] wrapToken(byte[] tokenBody)
        throws GSSException {

        // Tags the body with the Kerberos mechanism OID so that unwrapToken and readToken accept
        // it when they parse it back.
        TokenHeader header =
            new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tokenBody);
        return header.asn1Encode();
    }

    static byte[] unwrapToken(byte[] bytes, int off, int len)
        throws GSSException {

        try {
            // Copies only the len bytes starting at off, so the header parser never reads outside
            // the caller's slice.
            byte[] token = new byte[len];
            System.arraycopy(bytes, off, token, 0, len);
            TokenHeader header = new TokenHeader(token, true);
            Oid mechOid = header.getMechanism();
            // A well-formed token for any other mechanism is reported as DEFECTIVE_TOKEN, with the
            // found and expected OIDs as message arguments.
            if (mechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5) == false) {
                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_TOKEN, 0,
                     messages[4],
                     new String[] {
                         mechOid.toString(),
                         GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return header.getMechToken();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messages[5],
                 new String[] { e.toString() });
        }
        // Reached only if the message helper returns instead of throwing.
        return null;
    }

    static byte[] readToken(InputStream in)
        throws GSSException {

        try {
            // Parses the header directly from the stream, applying the same OID check and error
            // mapping as unwrapToken.
            TokenHeader header = new TokenHeader(in, true);
            Oid mechOid = header.getMechanism();
            if (mechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5) == false) {
                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_TOKEN, 0,
                     messages[4],
                     new String[] {
                         mechOid.toString(),
                         GSSManagerImpl.MECH_TYPE_KRB5.toString()});
            }
            return header.getMechToken();
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messages[5],
                 new String[] { e.toString() });
        }
        return null;
    }

    static byte[] intToBytesLen(int val, int bytes) {

        // Sizes above 4 or below 0 are clamped to 4, and a size of 0 returns null. Bytes come out
        // least significant first, so 0x01020304 with size 2 gives {0x04, 0x03}.
        if ((bytes > 4) || (bytes < 0))
            bytes = 4;

        if (bytes == 0)
            return null;

        byte[] iBytes = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            iBytes[i] = (byte) (val & 0xff);
            val >>>= 8;
        }
        return iBytes;
    }

    static byte[] intToBytes(int val) {
        return intToBytesLen(val, 4);
    }

    /**
     * Writes four little-endian bytes starting at offset, so ba must hold at least offset + 4
     * bytes.
     */
    static void writeIntLE(int val, byte[] ba, int offset) {
        for (int i = 0; i < 4; i++) {
            ba[i + offset] = (byte) (val & 0xff);
            val >>>= 8;
        }
    }

    static int readIntLE(byte[] ba) {
        int i, val = 0;

        // Reads ba[3] down to ba[0]. The 0xff mask keeps negative bytes from sign-extending over
        // the bits already built, so {0x04, 0x03, 0x02, 0x80} gives 0x80020304.
        for (i = 4; --i >= 0; ) {
            val = val << 8 | ba[i] & 0xff;
        }
        return val;
    }

    static int readIntLEAt(byte[] ba, int count) {
        int i, len = count, val = 0;

        // Reads only the first count bytes, with at most 4. Count 2 over {0x34, 0x12, ...} gives
        // 0x1234, and a count of 0 or below gives 0.
        if (len > 4) {
            len = 4;
        } else if (len < 0) {
            return 0;
        }

        for (i = len; --i >= 0; ) {
            val = val << 8 | ba[i] & 0xff;
        }
        return val;
    }

    static SecretKey makeDesKey(byte[] key)
        throws GSSException {
        try {
            // The algorithm name is messages[1]. DESKeySpec needs at least 8 key bytes, and any
            // failure becomes a FAILURE GSSException.
            SecretKeyFactory skf
                = SecretKeyFactory.getInstance(messages[1]);
            return skf.generateSecret(new DESKeySpec(key));
        } catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messages[0], new String[] { e.toString() });
        }
        return null;
    }

    static SecretKey makeAesKey(byte[] key)
        throws GSSException {
        try {
            // Same as makeDesKey, but with the factory name from messages[6] and an AESKeySpec.
            SecretKeyFactory skf
                = SecretKeyFactory.getInstance(messages[6]);
            return skf.generateSecret(new AESKeySpec(key));
        } catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messages[0], new String[] { e.toString() });
        }
        return null;
    }

    static void writeIntBE(int x, byte[] data) {
        // Rejects null and arrays shorter than 4; only data[0..3] is written, most significant
        // byte first, so 0x0A0B0C0D gives {0x0A, 0x0B, 0x0C, 0x0D}.
        if (data == null) {
            I18NException.throwIllegalArgumentException(messages[2]);
        }
        if (data.length < 4) {
            I18NException.throwIllegalArgumentException(messages[3], new Integer[] { new Integer(4) });
        }
        data[0] = (byte)(x >>> 24 & 0xff);
        data[1] = (byte)(x >>> 16 & 0xff);
        data[2] = (byte)(x >>>  8 & 0xff);
        data[3] = (byte)(x >>>  0 & 0xff);
    }

    static int readIntBE(byte[] data) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(messages[2]);
        }
        if (data.length < 4) {
            I18NException.throwIllegalArgumentException(messages[3], new Integer[] { new Integer(4) });
        }
        // Inverse of writeIntBE, under the same null and length checks; each byte is masked before
        // shifting so that a negative byte cannot set the bits above it.
        int val = (data[0] & 0xff) << 24;
        val   |= (data[1] & 0xff) << 16;
        val   |= (data[2] & 0xff) << 8;
        val   |= (data[3] & 0xff) << 0;
        return val;
    }

    protected static Debug         debug = new Debug();

    /**
     * Per-instance key, null until a subclass assigns one.
     */
    protected EncryptionKey     encryptionKey = null;

    protected static byte[]     FLAG_ONE_BYTES   = {0x01};
    protected static byte[]     FLAG_TWO_BYTES   = {0x02};
    protected static byte[]     FLAG_FOUR_BYTES  = {0x04};

    static final int            TYPE_SIX    = 6;
    static final int            TYPE_FOUR   = 4;
    static final int            TYPE_TWO    = 2;
    static final int            TYPE_ZERO   = 0;

    protected static final int  KG_USAGE_INITIATOR_SIGN = 25;
    protected static final int  KG_USAGE_INITIATOR_SEAL = 24;
    protected static final int  KG_USAGE_ACCEPTOR_SIGN  = 23;
    protected static final int  KG_USAGE_ACCEPTOR_SEAL  = 22;
    protected static final int  TOK_ID_ZERO_EXT    = 0;
    protected static final int  TOK_ID_ZERO_ALT    = 0;
    protected static final int  KG_USAGE_RC4_SEAL       = 13;
    protected static final int  TOK_ID_ZERO        = 0;
    protected static final int  KG_USAGE_RC4_SIGN       = 15;

    static final int            STATE_THREE = 3;
    static final int            STATE_TWO   = 2;
    static final int            KEY_TYPE_ONE  = 1;

    static final int            BLOCK_LEN   = 8;
    static final int            CHECKSUM_LEN= 16;

    static final int            DES_KEY_LEN = 8;
    static final int            AES_KEY_LEN = 8;

    static final byte[] NEG_PAIR_BYTES = {(byte)0xff, (byte)0xff};
    static final byte   FF_BYTE         = (byte)0xff;
    static final byte   ZERO_BYTE       = (byte)0x00;

    private static final String[] messages;
    static {
        // The helpers above index this table by position (0 for key errors, 1 and 6 for factory
        // names, 2 and 3 for argument errors, 4 and 5 for token errors), so its order must stay
        // fixed.
        messages = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on i % 5, so for example position 7 uses 21; applying decode
            // twice returns the input, since XOR undoes itself.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance, so equal decoded texts share one
        // object.
        return new String(chars).intern();
    }

}
