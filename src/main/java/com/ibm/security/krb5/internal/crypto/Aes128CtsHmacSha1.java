package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.GeneralString;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Implements the AES128 CTS HMAC SHA1 encryption type, excluding
 * checksumming functionality.</p>
 *
 * <p>The keys used for encryption and for the integrity HMAC are derived
 * from the base key and the key usage value. The default number of
 * iterations used when deriving a key from a password is 4,096.</p>
 */
public final class Aes128CtsHmacSha1 extends EncryptionType {

    // Constants.

    // Key usage numbers.
    public static final int KEY_USAGE_1  = 1;
    public static final int KEY_USAGE_2  = 2;
    public static final int KEY_USAGE_3  = 3;
    public static final int KEY_USAGE_4  = 4;
    public static final int KEY_USAGE_5  = 5;
    public static final int KEY_USAGE_6  = 6;
    public static final int KEY_USAGE_7  = 7;
    public static final int KEY_USAGE_8  = 8;
    public static final int KEY_USAGE_9  = 9;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;
    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;
    public static final int KEY_USAGE_17 = 17;
    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;
    public static final int KEY_USAGE_23 = 23;
    public static final int KEY_USAGE_24 = 24;

    // Static byte code usages.

    // The usage of a key for producing a message integrity check.
    public static final byte MAC_USAGE          = (byte)0x99;

    // The usage of a key for encryption and decryption.
    public static final byte ENCRYPTION_USAGE   = (byte)0xAA;

    // The usage of a key for the HMAC appended to the cipher text.
    public static final byte INTEGRITY_USAGE    = (byte)0x55;

    // Other class constants.

    // The size of the confounder byte array prepended to the clear text
    // before it is encrypted.
    public static final int CONFOUNDER_LENGTH   = 16;

    // This is the length of the checksum after it has been truncated from
    // the output of the HMAC algorithm to the leftmost 12 bytes.
    public static final int CHECKSUM_LENGTH     = 12;

    // The truncated MAC length; MAC digests are truncated to 12 bytes.
    public static final int TRUNCATED_MAC_LENGTH    = 12;

    // The default number of iterations to use when obtaining the pseudo random
    // function output to produce keys.
    public static final int DEFAULT_ITERATIONS  = 4096;

    // Iteration counts at or above this value fall back to DEFAULT_ITERATIONS.
    public static final int MAX_ITERATIONS = 1000000;

    // The length of the keys produced in the key-derivation phase.
    public static final int KEY_LENGTH  = 16;

    // The AES block length in bytes.
    public static final int BLOCK_LENGTH        = 16;

    // The constant "kerberos" (RFC 3962) used in the last step of deriving
    // a key from a password.
    private static final byte[] KERBEROS;

    // The all-zero IV used when no IV is given.
    private static final byte[] ZERO_IV;

    // The decrypted data from the last decryption.
    private byte[] lastDecryptedData = null;

    // Prefix for debug output.
    private static String LOG_PREFIX;

    // The charset used to encode passwords and salts.
    private static Charset CHARSET;

    private static final String[] strings;

    static {
        final String[] s = new String[30];
        s[ 0] = xorToString(toXoredChars(""));
        s[ 1] = xorToString(toXoredChars(""));
        s[ 2] = xorToString(toXoredChars(""));
        s[ 3] = xorToString(toXoredChars(""));
        s[ 4] = xorToString(toXoredChars(""));
        s[ 5] = xorToString(toXoredChars(""));
        s[ 6] = xorToString(toXoredChars(""));
        s[ 7] = xorToString(toXoredChars(""));
        s[ 8] = xorToString(toXoredChars(""));
        s[ 9] = xorToString(toXoredChars(""));
        s[10] = xorToString(toXoredChars(""));
        s[11] = xorToString(toXoredChars(""));
        s[12] = xorToString(toXoredChars(""));
        s[13] = xorToString(toXoredChars(""));
        s[14] = xorToString(toXoredChars(""));
        s[15] = xorToString(toXoredChars(""));
        s[16] = xorToString(toXoredChars(""));
        s[17] = xorToString(toXoredChars(""));
        s[18] = xorToString(toXoredChars(""));
        s[19] = xorToString(toXoredChars(""));
        s[20] = xorToString(toXoredChars(""));
        s[21] = xorToString(toXoredChars(""));
        s[22] = xorToString(toXoredChars(""));
        s[23] = xorToString(toXoredChars(""));
        s[24] = xorToString(toXoredChars(""));
        s[25] = xorToString(toXoredChars(""));
        s[26] = xorToString(toXoredChars(""));
        s[27] = xorToString(toXoredChars(""));
        s[28] = xorToString(toXoredChars(""));
        s[29] = xorToString(toXoredChars(""));
        strings = s;

        KERBEROS = new byte[]{0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};

        ZERO_IV = new byte[]{
             0, 0, 0, 0, 0, 0, 0, 0,
             0, 0, 0, 0, 0, 0, 0, 0,
        };

        CHARSET = Charset.forName(strings[3]);

        LOG_PREFIX = xorToString(toXoredChars(""));
    }

    public Aes128CtsHmacSha1() {
    }

    // Returns the encryption type (E-TYPE) of this class.
    @Override
    public int eType() {
        return 17;
    }

    /**
     * <p>Returns the result of the last decryption operation; or NULL
     * if decrypt has not yet been called.</p>
     *
     * @return   The decrypted data from the previous decrytion or null
     */
    @Override
    public final byte[] decryptedData(byte[] input) {
        return lastDecryptedData;
    }

    // The size of the confounder in bytes.
    @Override
    public int confounderSize() {
        return CONFOUNDER_LENGTH;
    }

    // The size in bytes of the checksum; -1 as checksums are not supported.
    @Override
    public int checksumSize() {
        return -1;
    }

    // The checksum type; -1 as checksums are not supported.
    @Override
    public int checksumType() {
        return -1;
    }

    // The minimum number of padding bytes to be prepended to the input data
    // so that the length of the block is a multiple of the block size as
    // required by the algorithm.
    @Override
    public int minimumPadSize() {
        return 0;
    }

    // Returns the size of the AES cipher's block size in bytes.
    @Override
    public int blockSize() {
        return BLOCK_LENGTH;
    }

    // The key type of this class.
    @Override
    public int keyType() {
        return 17;
    }

    // The crypto engine's key size in 8 bit bytes to use for the keys used
    // by its encryption method.
    @Override
    public int keySize() {
        return BLOCK_LENGTH;
    }

    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        return null;
    }

    /**
     * <p>Not supported; encryption requires a key usage value.</p>
     *
     * @param   data    The array of bytes to encrypt
     * @param   key     The encryption key to use
     *
     * @return  Never returns normally
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[22]);
        return null;
    }

    /**
     * <p>Not supported; encryption requires a key usage value.</p>
     *
     * @param   data    The array of bytes to encrypt
     * @param   key     The encryption key to use
     * @param   iv      The initialization vector
     *
     * @return  Never returns normally
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[22]);
        return null;
    }

    /**
     * <p>Not supported; decryption requires a key usage value.</p>
     *
     * @param   data    The array of bytes to decrypt
     * @param   key     The key to use to decrypt the bytes
     *
     * @throws  KrbApErrException
     */
    @Override
    public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[22]);
    }

    /**
     * <p>Not supported; decryption requires a key usage value.</p>
     *
     * @param   data    The array of bytes to decrypt
     * @param   key     The key to use to decrypt the bytes
     * @param   iv      The initialization vector
     *
     * @throws  KrbApErrException
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[22]);
    }

    /**
     * <p>Encrypts an array of bytes with a zero initialization vector and
     * the given key usage value.</p>
     *
     * @param   data    The array of bytes to encrypt
     * @param   key     The encryption key to use
     * @param   usage   The key usage value
     *
     * @return  An array of bytes that contains the encrypted bytes
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    /**
     * <p>Prepends a random confounder to the data, encrypts the result and
     * appends the truncated HMAC of the confounder and the data.</p>
     *
     * @param   data    The array of bytes to encrypt
     * @param   key     The encryption key to use
     * @param   iv      The initialization vector
     * @param   usage   The key usage value
     *
     * @return  An array of bytes that contains the encrypted bytes
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[10]+Thread.currentThread().getName() +
                strings[12]).out(Krb5Debug.CRYPTO, LOG_PREFIX + strings[28] + usage);
        }

        checkArguments(data, key, iv, usage);

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] encryptionKey = null;
        byte[] integrityKey=null;
        byte[] output = null;
        try {
            byte[] clearText = new byte[data.length+confounderSize()];
            byte[] confounder = Confounder.generate(confounderSize());
            System.arraycopy(confounder, 0, clearText, 0, confounder.length);
            System.arraycopy(data, 0, clearText, confounderSize(), data.length);

            byte[] tmpUsage = new byte[5];
            putIntBigEndian(usage, tmpUsage);

            tmpUsage[tmpUsage.length-1] = ENCRYPTION_USAGE;
            encryptionKey = deriveKeyDk(key, tmpUsage);

            tmpUsage[tmpUsage.length-1] = INTEGRITY_USAGE;
            integrityKey = deriveKeyDk(key, tmpUsage);

            output = aesCbcCrypt(clearText, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            byte[] digest = hmacSha1Truncated(clearText, integrityKey);
            byte[] temp = new byte[output.length+digest.length];

            System.arraycopy(output, 0, temp, 0, output.length);
            System.arraycopy(digest, 0, temp, output.length, digest.length);
            output = temp;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdb  =
                    new Krb5Debug(strings[10]+Thread.currentThread().getName()
                    + strings[12]);
                String dump = new HexDumpEncoder().encodeBuffer(output);
                kdb.out(Krb5Debug.CRYPTO,
                    LOG_PREFIX + strings[27] +
                    dump);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (encryptionKey!=null)
            {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey!=null)
            {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
        return output;
    }

    /**
     * <p>Decrypts an AES 128 CTS HMAC SHA1 cipher text. It requires
     * a Key Usage value, which is used to derive the keys required by the
     * algorithm. The initialization vector is always zero.</p>
     *
     * @param   data    The array of bytes to decrypt
     * @param   key     The decryption key
     * @param   usage   The key usage value
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /**
     * <p>Decrypts an AES 128 CTS HMAC SHA1 cipher text. It requires
     * an initialization vector as well as a Key Usage value, which is used
     * to derive the keys required by the algorithm.</p>
     *
     * @param   data    The array of bytes to decrypt
     * @param   key     The decryption key
     * @param   iv      The initialization vector
     * @param   usage   The key usage value
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(strings[10]+Thread.currentThread().getName() +
                strings[12]).out(Krb5Debug.CRYPTO, LOG_PREFIX + strings[19] + usage);
        }

        checkArguments(data, key, iv, usage);

        if (data.length < CHECKSUM_LENGTH) {
            I18NException.throwIllegalArgumentException(strings[21]);
        }

        if (iv == null) {
            iv = ZERO_IV;
        }

        byte[] integrityKey = null;
        byte[] encryptionKey = null;
        try {
            // Input sent is in the order: E(Ke, confounder | plaintext) | H1.
            // The HMAC digest is truncated to 12 bytes.

            byte[] tmpUsage = new byte[5];
            putIntBigEndian(usage, tmpUsage);

            byte[] cipherText = new byte[data.length - CHECKSUM_LENGTH];
            System.arraycopy(data, 0, cipherText, 0, cipherText.length);

            tmpUsage[tmpUsage.length-1] = ENCRYPTION_USAGE;
            encryptionKey = deriveKeyDk(key, tmpUsage);

            byte[] clearText = aesCbcCrypt(cipherText, iv, encryptionKey, Cipher.DECRYPT_MODE);

            // Get the HMAC digest sent.
            byte[] h1Block = new byte[CHECKSUM_LENGTH];
            System.arraycopy(data, cipherText.length, h1Block, 0, CHECKSUM_LENGTH);

            tmpUsage[tmpUsage.length-1] = INTEGRITY_USAGE;
            integrityKey = deriveKeyDk(key, tmpUsage);

            // Compare it with a generated version of the digest.
            byte[] comparisonBlock = hmacSha1Truncated(clearText, integrityKey);

            if (!MessageDigest.isEqual(comparisonBlock, h1Block)) {

                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug kdb =
                        new Krb5Debug(strings[10] +
                        Thread.currentThread().getName() +
                        strings[12]);
                    kdb.out(Krb5Debug.CRYPTO, LOG_PREFIX + strings[20]);

                    kdb.out(Krb5Debug.CRYPTO, LOG_PREFIX + strings[18] + new HexDumpEncoder().encodeBuffer(h1Block));
                }

                throw new KrbApErrException(31);
            }
            if (clearText.length < confounderSize()) {
                throw new KrbApErrException(31,
                    strings[17],
                    null);
            }
            byte[] temp = new byte[clearText.length - confounderSize()];

            // Remove the confounder bytes from the array.
            System.arraycopy(clearText, confounderSize(), temp, 0, temp.length);
            clearText = temp;

            lastDecryptedData = clearText;

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdb  =
                    new Krb5Debug(strings[10]+Thread.currentThread().getName()
                    + strings[12]);

                String dump = new HexDumpEncoder().encodeBuffer(lastDecryptedData);
                kdb.out(Krb5Debug.CRYPTO,
                    LOG_PREFIX + strings[16] +
                    dump);
            }
        } catch (KrbApErrException e) {
            throw e;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (integrityKey!=null)
            {
                Arrays.fill(integrityKey, (byte)0);
            }
            if (encryptionKey!=null)
            {
                Arrays.fill(encryptionKey, (byte)0);
            }
        }
    }

    // Checks the arguments to the public methods of this class.
    private void checkArguments(byte[] data, byte[] key, byte[] iv, int usage) {

        if (data == null) {
            I18NException.throwIllegalArgumentException(strings[25]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[13]);
        }
        if (key.length != keySize()) {
            I18NException.throwIllegalArgumentException(strings[7],
                new Integer[]{new Integer(keySize()),
                    new Integer(key.length)});

        }

        if (iv != null) {
            if (iv.length != blockSize()) {
                I18NException.throwIllegalArgumentException(strings[26],
                    new Integer[]{new Integer((blockSize())),
                        new Integer((iv.length))});
            }
        }
    }

    // Performs AES encryption or decryption in the given mode. A null
    // initialization vector is replaced by a zero array of bytes.
    public static final byte[] aesCrypt(byte[] data, byte[] iv, byte[] key, int mode)
    throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(strings[14]);
            SecretKeySpec keySpec = new SecretKeySpec(key, strings[14]);

            if (iv == null) {
                iv = ZERO_IV;
            }
            cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());

            byte[] output = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdb  =
                    new Krb5Debug(strings[10]+Thread.currentThread().getName() +
                    strings[12]);
                String dump = new HexDumpEncoder().encodeBuffer(output);
                kdb.out(Krb5Debug.CRYPTO,
                    LOG_PREFIX + strings[15] +
                    dump);
            }
            return output;

        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    // Performs AES encryption or decryption of message data in the given
    // mode. A null initialization vector is replaced by a zero array of bytes.
    public static final byte[] aesCbcCrypt(byte[] data, byte[] iv, byte[] key, int mode)
    throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(strings[24]);
            SecretKeySpec keySpec = new SecretKeySpec(key, strings[14]);

            if (iv == null) {
                iv = ZERO_IV;
            }
            cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());

            byte[] output = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug kdb  =
                    new Krb5Debug(strings[10]+Thread.currentThread().getName() +
                    strings[12]);
                String dump = new HexDumpEncoder().encodeBuffer(output);
                kdb.out(Krb5Debug.CRYPTO,
                    LOG_PREFIX + strings[15] +
                    dump);
            }
            return output;

        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * This method runs the HMAC algorithm on the data using the key,
     * then it truncates that to twelve bytes.
     *
     * @param   data    The data to digest
     * @param   key     The key used in the digest
     *
     * @throws  KrbCryptoException
     */
    static final byte[] hmacSha1Truncated(byte[] data, byte[] key) throws KrbCryptoException {

        byte[] digest = null;
        try {
            Mac mac = Mac.getInstance(strings[1]);

            SecretKeySpec k = new SecretKeySpec(key, strings[5]);
            mac.init(k);
            mac.update(data);
            digest = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        byte[] truncated = new byte[TRUNCATED_MAC_LENGTH];
        System.arraycopy(digest, 0, truncated, 0, truncated.length);

        // Destroy info.
        Arrays.fill(digest, (byte)0);

        if (truncated.length != TRUNCATED_MAC_LENGTH) {
            throw new KrbCryptoException(strings[4],
                new Integer[]{new Integer((truncated.length)), new Integer(TRUNCATED_MAC_LENGTH)});
        }

        return truncated;
    }

    // This method simply places an integer amount in to an array in a big
    // endian fashion.
    static final void putIntBigEndian(int n, byte [] ba) {
        ba[0] = (byte)(n>>>24);
        ba[1] = (byte)(n>>>16);
        ba[2] = (byte)(n>>> 8);
        ba[3] = (byte)(n);
    }

    // This method simply converts an integer to a byte array.
    private static final byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte)(n >>> 24);
        b[1] = (byte)(n >>> 16);
        b[2] = (byte)(n >>> 8);
        b[3] = (byte)n;
        return b;
    }

    /**
     * <p>This method will derive a 16 byte (128 bit) key used by the AES128
     * cipher. The method accepts the password as well as a salt.</p>
     *
     * @param   password The password of the assumed identity
     * @param   salt     The salt, or null
     * @param   it       The number of iterations
     */
    public static final byte[] deriveKey(String password, String salt, int it)
    throws KrbCryptoException {

        if (password == null) {
            I18NException.throwIllegalArgumentException(strings[2]);
        }

        int iterations;
        if (it >= MAX_ITERATIONS) {
            iterations = DEFAULT_ITERATIONS;
        } else {
            iterations = it;
        }

        if (GeneralString.getAltCharset()) {
            CHARSET = Charset.forName(strings[0]);
        } else {
            CHARSET = Charset.forName(strings[3]);
        }

        // Creates an encoder with replacement actions; the encoder is not used.
        CHARSET.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] bsalt = null;
        if (salt != null) {
            bsalt = salt.getBytes(CHARSET);
        }

        byte[] bpassword = password.getBytes(CHARSET);

        // Set up the MAC algorithm.
        Mac mac = null;
        try {
            mac = Mac.getInstance(strings[1]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        return deriveKeyDk(pbkdf2(mac, bpassword, bsalt, iterations, KEY_LENGTH * 8), KERBEROS);
    }

    /**
     * <p>This method will derive a 16 byte (128 bit) key used by the AES128
     * cipher. The method accepts the password only and uses no salt.</p>
     */
    public static final byte[] deriveKeyNoSalt(String password)
    throws KrbCryptoException {
        return deriveKey(password, null, DEFAULT_ITERATIONS);
    }

    /**
     * <p>This method will derive a 16 byte (128 bit) key used by the AES128
     * cipher. The method accepts the password as well as a salt.</p>
     *
     * @param   password The password of the assumed identity
     * @param   salt     The salt
     */
    public static final byte[] deriveKeyWithSalt(String password, String salt)
    throws KrbCryptoException {
        return deriveKey(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * <p>This method will derive a key used by the AES128 cipher given the
     * previous key and an arbitrary constant.</p>
     *
     * @param   key      The key from which the new key will be derived.
     * @param   constant A String used to produce the new key.
     */
    public static final byte[] deriveKeyWithConstant(byte[] key, String constant)
    throws KrbCryptoException {

        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[11]);
        }

        byte[] constantBytes = null;
        try {
            if (GeneralString.getAltCharset()) {
                constantBytes = constant.getBytes(strings[0]);
            } else {
                constantBytes = constant.getBytes(strings[23]);
            }
        } catch (Exception e) {
            constantBytes = constant.getBytes();
        }
        return deriveKeyDk(key, constantBytes);
    }

    // This method will derive an AES128 128 bit key using a usage value
    // and a previously generated key.
    public static final byte[] deriveKeyWithUsage(byte[] key, int usage)
    throws KrbCryptoException {
        return deriveKeyDk(key, intToBytes(usage));
    }

    /**
     * <p>This method will derive a 16 byte (128 bit) key used by the AES128
     * cipher from a base key and a constant.</p>
     *
     * @param   baseKey  The base key used to generate the derived one.
     * @param   constant The constant of the arbitrary length.
     */
    public static final byte[] deriveKeyDk(byte[] baseKey, byte[] constant)
    throws KrbCryptoException {

        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(strings[13]);
        }

        if (constant == null) {
            I18NException.throwIllegalArgumentException(strings[11]);
        }

        if (baseKey.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(strings[7],
                new Integer[]{new Integer(KEY_LENGTH),
                    new Integer(baseKey.length)});
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug kdb  =
                new Krb5Debug(strings[10]+Thread.currentThread().getName() +
                strings[12]);
            String dump = new HexDumpEncoder().encodeBuffer(baseKey);
            kdb.out(Krb5Debug.CRYPTO,
                LOG_PREFIX + strings[9] +
                dump);

            dump = new HexDumpEncoder().encodeBuffer(constant);
            kdb.out(Krb5Debug.CRYPTO,
                LOG_PREFIX + strings[6] +
                dump);
        }

        byte[] key = null;
        byte[] derivedRandom = new byte[BLOCK_LENGTH];
        byte[] nfolded;

        if (constant.length == BLOCK_LENGTH) {
            nfolded = new byte[BLOCK_LENGTH];
            System.arraycopy(constant, 0, nfolded, 0, BLOCK_LENGTH);
        } else {
            nfolded = new NFold(constant).fold(BLOCK_LENGTH);
        }

        // We will need a temporary array to continually overwrite while
        // encrypting.
        byte[] derivedKey = nfolded;

        for (int offset=0; offset < derivedRandom.length; offset += BLOCK_LENGTH) {

            key = aesCrypt(derivedKey, null, baseKey, Cipher.ENCRYPT_MODE);

            if (BLOCK_LENGTH - offset <= BLOCK_LENGTH) {
                System.arraycopy(key, 0, derivedRandom, offset, BLOCK_LENGTH - offset);
                break;
            }
            System.arraycopy(key, 0, derivedRandom, offset, BLOCK_LENGTH);

            System.arraycopy(key, 0, derivedKey, 0, BLOCK_LENGTH);
        }


        Arrays.fill(derivedKey, (byte)0);
        Arrays.fill(key, (byte)0);

        key = new byte[BLOCK_LENGTH];
        System.arraycopy(derivedRandom, 0, key, 0, BLOCK_LENGTH);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug kdb  =
                new Krb5Debug(strings[10]+Thread.currentThread().getName()
                + strings[12]);
            String dump = new HexDumpEncoder().encodeBuffer(key);
            kdb.out(Krb5Debug.CRYPTO, LOG_PREFIX + strings[8] + dump);
        }
        return key;
    }

    private static byte[] pbkdf2(Mac mac, byte[] P, byte[] S, int c, int dkLen) {
        int bytes = dkLen / 8;

        byte[] dk = new byte[bytes];
        try {
            // Number of MAC blocks and the length of the last block.
            int count1 = (bytes + mac.getMacLength() - 1) / mac.getMacLength();
            int count2 = bytes - (count1 - 1) * mac.getMacLength();

            byte[] U = new byte[mac.getMacLength()];
            byte[] T = new byte[mac.getMacLength()];

            // Key the MAC with the password.
            mac.init(new SecretKeySpec(P, mac.getAlgorithm()));

            int i;
            for (int n = 1; n <= count1; n++) {
                mac.update(S);
                byte[] nbytes = new byte[4];
                nbytes[3] = (byte) n;
                nbytes[2] = (byte) (n >> 8 & 0xff);
                nbytes[1] = (byte) (n >> 16 & 0xff);
                nbytes[0] = (byte) (n >> 24 & 0xff);
                mac.update(nbytes);
                mac.doFinal(U, 0);
                System.arraycopy(U, 0, T, 0, U.length);

                for (i = 2; i <= c; i++) {
                    mac.update(U);
                    mac.doFinal(U, 0);
                    for (int j = 0; j < U.length; j++) {
                        T[j] ^= U[j];
                    }
                }

                if (n == count1) {
                    System.arraycopy(T, 0, dk, (n - 1) * mac.getMacLength(), count2);
                } else {
                    System.arraycopy(T, 0, dk, (n - 1) * mac.getMacLength(), mac.getMacLength());
                }
            }
        } catch (GeneralSecurityException gse) {
            throw new RuntimeException(strings[29]);
        }
        return dk;
    }

    private static char[] toXoredChars(String s) {
        char[] copy = s.toCharArray();
        while (copy.length < 2) {
            if (copy.length == 0) return copy;
            copy[0] = (char) (copy[0]^0x69);
            return copy;
        }
        return copy;
    }

    private static String xorToString(char[] copy) {
        while (copy.length > 0) {
            for (int i = 0; i < copy.length; i++) {
                copy[i] = (char) (copy[i]^(i%5==0 ? 0x1F :(i%5==1?0x66:(i%5==2?0xA:(i%5==3 ? 0x5E :  0x69)))));
            }
            break;
        }
        return new String(copy).intern();
    }
}
