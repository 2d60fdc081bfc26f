/*
 * Builds, encrypts, decrypts and checks the 8-byte sequence number field of a token.
 * encryptSeqNumber and decryptSeqNumber are a matched pair: both choose the cipher by the key's
 * encryption type and take the IV or seed from the first eight bytes of tokenBody. Encryption type
 * 16 goes through des3Encrypt, types 17 and 18 leave the field in clear, and any other type uses a
 * Cipher with a DES key from makeDesKey. encodeSeqNumber and decodeSeqNumber handle the clear
 * field without touching a cipher.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class SequenceNumberCipher {
    /**
     * Each instance has its own Debug and HexDumpEncoder, which are used only for trace output.
     */
    private Debug debug;
    private HexDumpEncoder hexEncoder;

    SequenceNumberCipher() {
        debug = new Debug();
        hexEncoder = new HexDumpEncoder();
    }

    // Builds the 8-byte sequence number field (the number followed by four
    // direction bytes) and encrypts it, except for encryption types 17 and 18.
    byte[] encryptSeqNumber(int seqNumber, boolean isInitiator, byte[] tokenBody, EncryptionKey key) throws GSSException {
        try {
            byte[] buffer = new byte[8];
            Krb5MechBase.writeIntLE(seqNumber, buffer, 0);
            // The last four bytes record the sender's direction: for example, an initiator fills
            // bytes 4 to 7 with 0x00, and an acceptor fills them with (byte) -1, that is 0xFF.
            int fill = isInitiator ? 0 : -1;
            for (int count = 4; count < 8; count++) {
                buffer[count] = (byte) fill;
            }
            debug.out(6, strings[10] + seqNumber);
            debug.out(6, buffer);
            byte[] result;
            if (key.getEType() == 16) {
                result = des3Encrypt(buffer, key.getBytes(), tokenBody, Cipher.ENCRYPT_MODE);
            } else if (key.getEType() == 17
                    || key.getEType() == 18) {
                result = buffer;
            } else {
                Cipher cipher = Cipher.getInstance(strings[5]);
                // tokenBody must hold at least eight bytes, or IvParameterSpec throws. That
                // exception lands in the catch below.
                IvParameterSpec ivSpec = new IvParameterSpec(tokenBody, 0, 8);
                cipher.init(Cipher.ENCRYPT_MODE, Krb5MechBase.makeDesKey(key.getBytes()), ivSpec, new SecureRandom());
                result = cipher.doFinal(buffer);
            }
            // The result must be exactly one 8-byte field, so a cipher that pads or expands the
            // output is rejected here.
            if (result.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[8], new Integer[]{new Integer(result.length), new Integer(8)});
            }
            debug.out(6, strings[7] + hexEncoder.encode(result));
            return result;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Puts the number in bytes 0 to 3 and leaves bytes 4 to 7 zero whatever isInitiator is.
     * Nothing is encrypted. The trace line is written only for types 17 and 18.
     */
    byte[] encodeSeqNumber(int seqNumber, boolean isInitiator, EncryptionKey key) throws GSSException {
        byte[] buffer = new byte[8];
        Krb5MechBase.writeIntLE(seqNumber, buffer, 0);
        if (key.getEType() == 17
                || key.getEType() == 18) {
            debug.out(6, strings[7] + hexEncoder.encode(buffer));
        }
        return buffer;
    }

    // Decrypts the sequence number field, checks its direction bytes and
    // returns the sequence number.
    int decryptSeqNumber(byte[] seqNumber, boolean isInitiator, byte[] tokenBody, EncryptionKey key) throws GSSException {
        try {
            // Works on a copy, so the caller's array is never handed to the cipher or returned as
            // plain.
            byte[] encrypted = new byte[seqNumber.length];
            System.arraycopy(seqNumber, 0, encrypted, 0, seqNumber.length);
            byte[] plain;
            if (key.getEType() == 16) {
                plain = des3Encrypt(encrypted, key.getBytes(), tokenBody, Cipher.DECRYPT_MODE);
            } else if (key.getEType() == 17
                    || key.getEType() == 18) {
                plain = encrypted;
            } else {
                Cipher cipher = Cipher.getInstance(strings[5]);
                IvParameterSpec ivSpec = new IvParameterSpec(tokenBody, 0, 8);
                cipher.init(Cipher.DECRYPT_MODE, Krb5MechBase.makeDesKey(key.getBytes()), ivSpec, new SecureRandom());
                plain = cipher.doFinal(encrypted);
            }
            if (plain.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new Integer[]{new Integer(plain.length), new Integer(8)});
            }
            debug.out(10, strings[2] + hexEncoder.encode(plain));
            // The field was written by the peer, so an initiator expects the acceptor's 0xFF
            // filler and an acceptor expects zeros. The int constant 0xFFFFFFFF is -1, and each
            // byte 0xFF also compares as -1.
            long check = isInitiator ? 0xFFFFFFFF : 0x00000000;
            for (int i = 4; i < 8; i++) {
                if (plain[i] != check) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[0]);
                }
            }
            // The sequence number is read back from bytes 0 to 3, mirroring writeIntLE in
            // encryptSeqNumber.
            int value = Krb5MechBase.readIntLE(plain);
            debug.out(10, strings[4] + value);
            return value;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new String[]{e.toString()});
        }
        return -1;
    }

    // Reads the plain sequence number field used with encryption types 17 and 18.
    int decodeSeqNumber(byte[] seqNumber, boolean isInitiator, EncryptionKey key) throws GSSException {
        try {
            byte[] encrypted = new byte[seqNumber.length];
            System.arraycopy(seqNumber, 0, encrypted, 0, seqNumber.length);
            byte[] plain = null;
            // For any other encryption type plain stays null. plain.length then throws
            // NullPointerException, which the catch reports as FAILURE.
            if (key.getEType() == 17 || key.getEType() == 18) {
                plain = encrypted;
            }
            if (plain.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new Integer[]{new Integer(plain.length), new Integer(8)});
            }
            debug.out(10, strings[2] + hexEncoder.encode(plain));
            int value = Krb5MechBase.readIntLE(plain);
            debug.out(10, strings[4] + value);
            return value;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new String[]{e.toString()});
        }
        return -1;
    }


    private byte[] des3Encrypt(byte[] buffer, byte[] key, byte[] seed, int cipherMode) throws Exception {
        // The seed is used as the IV, and only its first eight bytes count. A 12-byte seed keeps
        // bytes 0 to 7, and a 6-byte seed is rejected.
        if (seed.length < 8) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6], new Integer[]{new Integer(seed.length), new Integer(8)});
        }
        byte[] truncSeed = new byte[8];
        System.arraycopy(seed, 0, truncSeed, 0, 8);
        // cipherMode, either Cipher.ENCRYPT_MODE or DECRYPT_MODE, makes this one helper serve both
        // directions.
        return Des3EType.des3encrypt(buffer, truncSeed, key, cipherMode);
    }


    /**
     * The messages are looked up by position throughout the class, so reordering entries changes
     * which message each call reports.
     */
    private static final String strings[] = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with the mask for its position modulo 5, so index 7 uses the
        // mask for case 2, which is 81. Applying the same XOR again restores the input.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 65;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
