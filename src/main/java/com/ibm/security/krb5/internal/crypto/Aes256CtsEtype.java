/*
 * Implements Kerberos encryption type 18, AES-256 in CTS mode with a 12-byte truncated HMAC, as in
 * RFC 3962. For each call with a usage number, deriveKey turns the 32-byte base key into a
 * separate encryption key and integrity key. encrypt prepends a random 16-byte confounder,
 * encrypts, and appends the MAC of the confounder plus plaintext; decrypt checks that MAC and
 * strips the confounder. decrypt leaves its result in an instance field that decryptedData
 * returns, so a caller must read it right after decrypting on the same instance. stringToKey turns
 * a password into a base key by running PBKDF2 over password and salt, then deriveKey with the
 * KERBEROS constant.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetConfig;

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

public final class Aes256CtsEtype extends EncryptionType {
   public static final int KEY_USAGE_1 = 1;
   public static final int KEY_USAGE_2 = 2;
   public static final int KEY_USAGE_3 = 3;
   public static final int KEY_USAGE_4 = 4;
   public static final int KEY_USAGE_5 = 5;
   public static final int KEY_USAGE_6 = 6;
   public static final int KEY_USAGE_7 = 7;
   public static final int KEY_USAGE_8 = 8;
   public static final int KEY_USAGE_9 = 9;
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
   /**
    * Tag bytes appended to the four usage bytes to pick a derived key: as unsigned bytes these are
    * 0x99, 0xAA and 0x55.
    */
   public static final byte MAC_USAGE = -103;
   public static final byte ENCRYPTION_USAGE = -86;
   public static final byte INTEGRITY_USAGE = 85;
   public static final int CONFOUNDER_LENGTH = 16;
   public static final int CHECKSUM_LENGTH = 12;
   public static final int MAC_LENGTH = 12;
   public static final int DEFAULT_ITERATIONS = 4096;
   public static final int MAX_ITERATIONS = 1000000;
   public static final int KEY_LENGTH = 32;
   public static final int SEED_LENGTH = 32;
   /**
    * Result of the most recent successful decrypt on this instance; null before the first one, and
    * overwritten by each later call.
    */
   private byte[] decrypted = null;
   // the constant "kerberos" (RFC 3962) of the last step of string-to-key
   private static final byte[] KERBEROS;
   /**
    * Sixteen zero bytes, one AES block, used whenever a caller passes no IV.
    */
   private static final byte[] ZERO_IV;
   /**
    * Static and shared by all instances; each stringToKey call reassigns it before encoding.
    */
   private static Charset charset;
   private static String debugTag;
   /**
    * Message and algorithm-name table filled by the static block; code refers to entries only by
    * index, so the order of entries matters.
    */
   private static final String[] strings;

   @Override
   public int eType() {
      return 18;
   }

   @Override
   public final byte[] decryptedData(byte[] data) {
      // The argument is ignored; the bytes come from the last successful decrypt on this instance.
      return this.decrypted;
   }

   @Override
   public int confounderSize() {
      return CONFOUNDER_LENGTH;
   }

   @Override
   public int minimumPadSize() {
      // No padding is needed: CTS takes any input of at least one block, and the 16-byte
      // confounder guarantees that even for empty plaintext.
      return 0;
   }

   @Override
   public int blockSize() {
      return 16;
   }

   @Override
   public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
      return null;
   }

   @Override
   public int checksumSize() {
      return -1;
   }

   @Override
   public int checksumType() {
      return -1;
   }

   @Override
   public int keyType() {
      return 18;
   }

   @Override
   public int keySize() {
      return KEY_LENGTH;
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv) throws KrbCryptoException {
      // Every variant without a usage number rejects the call, since both derived keys are built
      // from the usage.
      I18NException.throwUnsupportedOperationException(strings[13]);
      return null;
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[13]);
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[13]);
      return null;
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[13]);
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      // A null IV is replaced by ZERO_IV in the four-argument form.
      this.decrypt(ciphertext, key, null, usage);
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
      if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
         (new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2])).out(Krb5Debug.CRYPTO, debugTag + strings[17] + usage);
      }

      // Ensures the data and key are non-null, the key is exactly 32 bytes and any IV is 16 bytes,
      // before the ciphertext length is read.
      this.checkArguments(ciphertext, key, iv, usage);
      // The last 12 bytes are the MAC, so shorter input cannot be split; for example 40 bytes
      // split into 28 of ciphertext and 12 of MAC.
      if(ciphertext.length < CHECKSUM_LENGTH) {
         I18NException.throwIllegalArgumentException(strings[14]);
      }

      if(iv == null) {
         iv = ZERO_IV;
      }

      byte[] encryptionKey = null;
      byte[] integrityKey = null;

      try {
         // Layout is four big-endian usage bytes then one tag byte; for usage 3 it becomes 00 00
         // 00 03 AA for the encryption key and 00 00 00 03 55 for the integrity key.
         byte[] usageConstant = new byte[5];
         writeInt(usage, usageConstant);
         int cipherLength = ciphertext.length - CHECKSUM_LENGTH;
         byte[] encrypted = new byte[cipherLength];
         System.arraycopy(ciphertext, 0, encrypted, 0, cipherLength);
         usageConstant[4] = ENCRYPTION_USAGE;
         encryptionKey = deriveKey(key, usageConstant);
         // Decryption comes before verification because the MAC was computed over the plaintext,
         // not over the ciphertext.
         byte[] plain = aesCtsCrypt(encrypted, iv, encryptionKey, Cipher.DECRYPT_MODE);
         byte[] checksum = new byte[CHECKSUM_LENGTH];
         System.arraycopy(ciphertext, cipherLength, checksum, 0, CHECKSUM_LENGTH);
         usageConstant[4] = INTEGRITY_USAGE;
         integrityKey = deriveKey(key, usageConstant);
         // The MAC of the whole plaintext, confounder included, must match the 12-byte trailer; a
         // mismatch is reported as Kerberos error 31, integrity check failure.
         if(!MessageDigest.isEqual(hmacSha1Truncated(plain, integrityKey), checksum)) {
            if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
               Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
               debug.out(Krb5Debug.CRYPTO, debugTag + strings[16]);
               debug.out(Krb5Debug.CRYPTO, debugTag + strings[19] + (new HexDumpEncoder()).encodeBuffer(checksum));
            }

            throw new KrbApErrException(31);
         }

         // A plaintext too short to hold the confounder is rejected with the same error code.
         if(plain.length < CONFOUNDER_LENGTH) {
            throw new KrbApErrException(31, strings[18], null);
         }

         // Drops the confounder; a 28-byte plaintext leaves 12 bytes of data.
         byte[] data = new byte[plain.length - CONFOUNDER_LENGTH];
         System.arraycopy(plain, CONFOUNDER_LENGTH, data, 0, data.length);
         this.decrypted = data;
         if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[15]);
            debug.out(Krb5Debug.CRYPTO, this.decrypted);
         }
      } catch (KrbApErrException e) {
         throw e;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if(encryptionKey != null) {
            Arrays.fill(encryptionKey, (byte)0);
         }

         if(integrityKey != null) {
            Arrays.fill(integrityKey, (byte)0);
         }

      }

   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, int usage) throws KrbCryptoException {
      return this.encrypt(plaintext, key, null, usage);
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
      if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
         (new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2])).out(Krb5Debug.CRYPTO, debugTag + strings[27] + usage);
      }

      this.checkArguments(plaintext, key, iv, usage);
      if(iv == null) {
         iv = ZERO_IV;
      }

      byte[] encryptionKey = null;
      byte[] integrityKey = null;

      try {
         byte[] usageConstant = new byte[5];
         // One array serves both derivations: only the tag byte changes between the two deriveKey
         // calls. This works because deriveKey folds or copies the constant into its own buffer.
         writeInt(usage, usageConstant);
         usageConstant[4] = ENCRYPTION_USAGE;
         encryptionKey = deriveKey(key, usageConstant);
         usageConstant[4] = INTEGRITY_USAGE;
         integrityKey = deriveKey(key, usageConstant);
         // A new random confounder on every call makes equal plaintexts encrypt differently even
         // under the fixed zero IV.
         byte[] confounder = Confounder.generate(CONFOUNDER_LENGTH);
         byte[] input = new byte[confounder.length + plaintext.length];
         System.arraycopy(confounder, 0, input, 0, confounder.length);
         System.arraycopy(plaintext, 0, input, confounder.length, plaintext.length);
         if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[25] + confounder.length);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[24] + plaintext.length);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[26] + input.length);
         }

         // Input is never shorter than 16 bytes; an empty plaintext gives 16 bytes of ciphertext
         // and a 28-byte output.
         byte[] encrypted = aesCtsCrypt(input, iv, encryptionKey, Cipher.ENCRYPT_MODE);
         if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[28] + encrypted.length);
         }

         // The MAC covers the unencrypted confounder plus plaintext, which is exactly what decrypt
         // recomputes after decrypting.
         byte[] checksum = hmacSha1Truncated(input, integrityKey);
         // Output is ciphertext followed by the 12-byte MAC, so its length is 16 + plaintext
         // length + 12.
         byte[] output = new byte[encrypted.length + checksum.length];
         System.arraycopy(encrypted, 0, output, 0, encrypted.length);
         System.arraycopy(checksum, 0, output, encrypted.length, checksum.length);
         if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[23]);
            debug.out(Krb5Debug.CRYPTO, output);
         }

         return output;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if(encryptionKey != null) {
            Arrays.fill(encryptionKey, (byte)0);
         }

         if(integrityKey != null) {
            Arrays.fill(integrityKey, (byte)0);
         }

      }
   }

   /**
    * The data length is not checked here; decrypt adds its own minimum and encrypt accepts any
    * length.
    */
   private void checkArguments(byte[] data, byte[] key, byte[] iv, int usage) {
      if(data == null) {
         I18NException.throwIllegalArgumentException(strings[5]);
      }

      if(key == null) {
         I18NException.throwIllegalArgumentException(strings[6]);
      }

      if(key.length != KEY_LENGTH) {
         I18NException.throwIllegalArgumentException(strings[8], new Integer[]{new Integer(KEY_LENGTH), new Integer(key.length)});
      }

      // An IV is optional, but if one is given it must be exactly one 16-byte AES block.
      if(iv != null && iv.length != 16) {
         I18NException.throwIllegalArgumentException(strings[7], new Integer[]{new Integer(16), new Integer(iv.length)});
      }

   }

   /**
    * One-shot AES with the transformation named in strings[1]; deriveKey calls it on a single
    * 16-byte block with no IV, so the zero IV is used.
    */
   public static final byte[] aesCbcCrypt(byte[] input, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[1]);
         SecretKeySpec keySpec = new SecretKeySpec(key, strings[1]);
         if(iv == null) {
            iv = ZERO_IV;
         }

         // Any provider or key error below is rethrown as KrbCryptoException.
         cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());
         byte[] result = cipher.doFinal(input);
         if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[0]);
         }

         return result;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Like aesCbcCrypt but with the transformation named in strings[4]; the key spec still uses the
    * algorithm name in strings[1].
    */
   public static final byte[] aesCtsCrypt(byte[] input, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[4]);
         SecretKeySpec keySpec = new SecretKeySpec(key, strings[1]);
         if(iv == null) {
            iv = ZERO_IV;
         }

         cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());
         byte[] result = cipher.doFinal(input);
         if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugTag + strings[0]);
            debug.out(Krb5Debug.CRYPTO, result);
         }

         return result;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Computes the full HMAC with the integrity key and keeps only its first MAC_LENGTH (12) bytes,
    * as the checksum field expects.
    */
   static final byte[] hmacSha1Truncated(byte[] data, byte[] key) throws KrbCryptoException {
      byte[] fullMac;
      try {
         Mac mac = Mac.getInstance(strings[20]);
         mac.init(new SecretKeySpec(key, strings[22]));
         mac.update(data);
         fullMac = mac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      byte[] truncated = new byte[MAC_LENGTH];
      System.arraycopy(fullMac, 0, truncated, 0, MAC_LENGTH);
      // The untruncated MAC is wiped once its prefix has been copied out.
      Arrays.fill(fullMac, (byte)0);
      if(truncated.length != MAC_LENGTH) {
         throw new KrbCryptoException(strings[21], new Integer[]{new Integer(truncated.length), new Integer(MAC_LENGTH)});
      } else {
         return truncated;
      }
   }

   /**
    * Writes the value big-endian into the first four bytes only, so out needs at least four bytes
    * and later bytes are left alone; usage 1 gives 00 00 00 01.
    */
   static final void writeInt(int value, byte[] out) {
      out[0] = (byte)(value >>> 24);
      out[1] = (byte)(value >>> 16);
      out[2] = (byte)(value >>> 8);
      out[3] = (byte)value;
   }

   /**
    * Same big-endian encoding, but into a new four-byte array with no tag byte; deriveKeyFromUsage
    * therefore derives from four bytes alone.
    */
   private static final byte[] intToBytes(int value) {
      byte[] out = new byte[4];
      out[0] = (byte)(value >>> 24);
      out[1] = (byte)(value >>> 16);
      out[2] = (byte)(value >>> 8);
      out[3] = (byte)value;
      return out;
   }

   public static final byte[] stringToKey(String password, String salt, int iterations) throws KrbCryptoException {
      if(password == null) {
         I18NException.throwIllegalArgumentException(strings[30]);
      }

      // counts of one million or more fall back to the default
      int count = DEFAULT_ITERATIONS;
      if(iterations < MAX_ITERATIONS) {
         count = iterations;
      }

      Mac kdfMac;
      try {
         // The HMAC instance is created once and passed to pbkdf2, which keys it with the password
         // bytes.
         kdfMac = Mac.getInstance(strings[20]);
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      // The choice sets the shared static charset, which is then used for both the password and
      // the salt.
      if(CharsetConfig.useAlternateCharset()) {
         charset = Charset.forName(strings[10]);
      } else {
         charset = Charset.forName(strings[29]);
      }

      charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
      byte[] saltBytes = null;
      if(salt != null) {
         saltBytes = salt.getBytes(charset);
      }

      // PBKDF2 is asked for 256 bits, the 32 bytes deriveKey demands of a base key; the 8-byte
      // KERBEROS constant is then n-folded to 16 bytes inside deriveKey.
      return deriveKey(pbkdf2(kdfMac, password.getBytes(charset), saltBytes, count, 256), KERBEROS);
   }

   public static final byte[] stringToKeyNoSalt(String password) throws KrbCryptoException {
      return stringToKey(password, null, DEFAULT_ITERATIONS);
   }

   public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
      return stringToKey(password, salt, DEFAULT_ITERATIONS);
   }

   /**
    * Encodes the constant with a charset chosen by CharsetConfig; if that encoding fails, it falls
    * back to the platform default encoding.
    */
   public static final byte[] deriveKeyFromString(byte[] baseKey, String constant) throws KrbCryptoException {
      if(constant == null) {
         I18NException.throwIllegalArgumentException(strings[11]);
      }

      byte[] constantBytes;
      try {
         if(CharsetConfig.useAlternateCharset()) {
            constantBytes = constant.getBytes(strings[10]);
         } else {
            constantBytes = constant.getBytes(strings[12]);
         }
      } catch (Exception e) {
         constantBytes = constant.getBytes();
      }

      return deriveKey(baseKey, constantBytes);
   }

   public static final byte[] deriveKeyFromUsage(byte[] baseKey, int usage) throws KrbCryptoException {
      return deriveKey(baseKey, intToBytes(usage));
   }

   /**
    * Derives a 32-byte key by AES-encrypting an n-folded constant under the base key, chaining two
    * blocks.
    */
   public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
      if(baseKey == null) {
         I18NException.throwIllegalArgumentException(strings[6]);
      }

      if(constant == null) {
         I18NException.throwIllegalArgumentException(strings[11]);
      }

      // The base key is also the AES key in aesCbcCrypt, so only 32-byte keys are accepted.
      if(baseKey.length != KEY_LENGTH) {
         I18NException.throwIllegalArgumentException(strings[8], new Integer[]{new Integer(KEY_LENGTH), new Integer(baseKey.length)});
      }

      if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
         debug.out(Krb5Debug.CRYPTO, debugTag + strings[33]);
         debug.out(Krb5Debug.CRYPTO, debugTag + strings[31]);
         debug.out(Krb5Debug.CRYPTO, constant);
      }

      byte[] block = null;
      byte[] keyMaterial = new byte[KEY_LENGTH];
      byte[] input;
      // A 16-byte constant is used as it stands, but copied so the loop below never overwrites the
      // caller's array; any other length is n-folded to 16 bytes.
      if(constant.length == 16) {
         input = new byte[16];
         System.arraycopy(constant, 0, input, 0, 16);
      } else {
         input = new NFold(constant).fold(16);
      }

      // each encrypted block feeds the next until 32 bytes are produced
      for(int offset = 0; offset < KEY_LENGTH; offset += 16) {
         block = aesCbcCrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);
         if(KEY_LENGTH - offset <= 16) {
            System.arraycopy(block, 0, keyMaterial, offset, KEY_LENGTH - offset);
            break;
         }

         System.arraycopy(block, 0, keyMaterial, offset, 16);
         System.arraycopy(block, 0, input, 0, 16);
      }

      // Intermediate blocks hold key material and are zeroed before the result is returned.
      Arrays.fill(input, (byte)0);
      Arrays.fill(block, (byte)0);
      byte[] derived = new byte[KEY_LENGTH];
      System.arraycopy(keyMaterial, 0, derived, 0, KEY_LENGTH);
      if(Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]);
         debug.out(Krb5Debug.CRYPTO, debugTag + strings[32]);
      }

      return derived;
   }

   /**
    * PBKDF2 with the given HMAC: each output block i is the XOR of U1..Un, where U1 =
    * HMAC(password, salt || INT(i)) and each later U is the HMAC of the previous one.
    */
   private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterations, int bitLength) {
      int keyLength = bitLength / 8;
      byte[] result = new byte[keyLength];

      try {
         int macLength = mac.getMacLength();
         // Ceiling division; with a 20-byte MAC and a 32-byte key, blockCount = (32 + 19) / 20 = 2
         // and lastBlockLength = 32 - 20 = 12.
         int blockCount = (keyLength + macLength - 1) / macLength;
         int lastBlockLength = keyLength - (blockCount - 1) * macLength;
         byte[] u = new byte[macLength];
         byte[] t = new byte[macLength];
         mac.init(new SecretKeySpec(password, mac.getAlgorithm()));
         byte[] blockIndex = new byte[4];

         for(int block = 1; block <= blockCount; ++block) {
            mac.update(salt);
            // Block index as a 4-byte big-endian counter starting at 1, appended after the salt.
            blockIndex[3] = (byte)block;
            blockIndex[2] = (byte)(block >> 8 & 255);
            blockIndex[1] = (byte)(block >> 16 & 255);
            blockIndex[0] = (byte)(block >> 24 & 255);
            mac.update(blockIndex);
            mac.doFinal(u, 0);
            // T starts as U1; with iterations of 1 the inner loop does not run and T is U1.
            System.arraycopy(u, 0, t, 0, u.length);

            // Each round feeds the previous U back into the MAC, which keeps the password key from
            // init, and XORs the new U into T.
            for(int round = 2; round <= iterations; ++round) {
               mac.update(u);
               mac.doFinal(u, 0);

               for(int pos = 0; pos < u.length; ++pos) {
                  t[pos] ^= u[pos];
               }
            }

            // Only the last block may be partial; earlier blocks are copied at their full MAC
            // length.
            if(block == blockCount) {
               System.arraycopy(t, 0, result, (block - 1) * macLength, lastBlockLength);
            } else {
               System.arraycopy(t, 0, result, (block - 1) * macLength, macLength);
            }
         }

         return result;
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(strings[9]);
      }
   }

   private static char[] decodeChars(String value) {
      char[] chars = value.toCharArray();
      char[] current = chars;
      int length;
      char[] result;
      do {
         length = current.length;
         result = chars;
         if(length != 1) {
            return result;
         }
         chars = result;
         current = result;
      } while(length == 0);

      result = chars;
      current[0] ^= 0x2f;
      return result;
   }

   private static String decodeString(char[] chars) {
      int length = chars.length;
      int index = 0;
      int limit = length;
      char[] buffer = chars;
      int checkEnd;
      if(length == 1) {
         checkEnd = 0;
      } else {
         checkEnd = 1;
      }

      while(true) {
         if(checkEnd != 0) {
            if(limit <= index) {
               return new String(buffer).intern();
            }
            checkEnd = 0;
            continue;
         }

         char[] target = buffer;
         int position = index;
         while(true) {
            char c = target[position];
            int key;
            switch(index % 5) {
            case 0:
               key = 20;
               break;
            case 1:
               key = 113;
               break;
            case 2:
               key = 78;
               break;
            case 3:
               key = 102;
               break;
            default:
               key = 47;
               break;
            }

            target[position] = (char)(c ^ key);
            index++;
            if(limit != 0) {
               checkEnd = 1;
               break;
            }
            target = buffer;
            position = limit;
         }
      }
   }

   static {
      // Fills the 34 table entries one per state, from index 1 up to 33 with index 0 taken first
      // by the default branch, then sets the remaining static fields in the final state.
      String[] decoded = new String[34];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;

      while(true) {
         String value = decodeString(decodeChars(encoded));
         switch(state) {
         case 0:
            target[index] = value;
            target = decoded;
            index = 2;
            encoded = "";
            state = 1;
            continue;
         case 1:
            target[index] = value;
            target = decoded;
            index = 3;
            encoded = "";
            state = 2;
            continue;
         case 2:
            target[index] = value;
            target = decoded;
            index = 4;
            encoded = "";
            state = 3;
            continue;
         case 3:
            target[index] = value;
            target = decoded;
            index = 5;
            encoded = "";
            state = 4;
            continue;
         case 4:
            target[index] = value;
            target = decoded;
            index = 6;
            encoded = "";
            state = 5;
            continue;
         case 5:
            target[index] = value;
            target = decoded;
            index = 7;
            encoded = "";
            state = 6;
            continue;
         case 6:
            target[index] = value;
            target = decoded;
            index = 8;
            encoded = "";
            state = 7;
            continue;
         case 7:
            target[index] = value;
            target = decoded;
            index = 9;
            encoded = "";
            state = 8;
            continue;
         case 8:
            target[index] = value;
            target = decoded;
            index = 10;
            encoded = "";
            state = 9;
            continue;
         case 9:
            target[index] = value;
            target = decoded;
            index = 11;
            encoded = "";
            state = 10;
            continue;
         case 10:
            target[index] = value;
            target = decoded;
            index = 12;
            encoded = "";
            state = 11;
            continue;
         case 11:
            target[index] = value;
            target = decoded;
            index = 13;
            encoded = "";
            state = 12;
            continue;
         case 12:
            target[index] = value;
            target = decoded;
            index = 14;
            encoded = "";
            state = 13;
            continue;
         case 13:
            target[index] = value;
            target = decoded;
            index = 15;
            encoded = "";
            state = 14;
            continue;
         case 14:
            target[index] = value;
            target = decoded;
            index = 16;
            encoded = "";
            state = 15;
            continue;
         case 15:
            target[index] = value;
            target = decoded;
            index = 17;
            encoded = "";
            state = 16;
            continue;
         case 16:
            target[index] = value;
            target = decoded;
            index = 18;
            encoded = "";
            state = 17;
            continue;
         case 17:
            target[index] = value;
            target = decoded;
            index = 19;
            encoded = "";
            state = 18;
            continue;
         case 18:
            target[index] = value;
            target = decoded;
            index = 20;
            encoded = "";
            state = 19;
            continue;
         case 19:
            target[index] = value;
            target = decoded;
            index = 21;
            encoded = "";
            state = 20;
            continue;
         case 20:
            target[index] = value;
            target = decoded;
            index = 22;
            encoded = "";
            state = 21;
            continue;
         case 21:
            target[index] = value;
            target = decoded;
            index = 23;
            encoded = "";
            state = 22;
            continue;
         case 22:
            target[index] = value;
            target = decoded;
            index = 24;
            encoded = "";
            state = 23;
            continue;
         case 23:
            target[index] = value;
            target = decoded;
            index = 25;
            encoded = "";
            state = 24;
            continue;
         case 24:
            target[index] = value;
            target = decoded;
            index = 26;
            encoded = "";
            state = 25;
            continue;
         case 25:
            target[index] = value;
            target = decoded;
            index = 27;
            encoded = "";
            state = 26;
            continue;
         case 26:
            target[index] = value;
            target = decoded;
            index = 28;
            encoded = "";
            state = 27;
            continue;
         case 27:
            target[index] = value;
            target = decoded;
            index = 29;
            encoded = "";
            state = 28;
            continue;
         case 28:
            target[index] = value;
            target = decoded;
            index = 30;
            encoded = "";
            state = 29;
            continue;
         case 29:
            target[index] = value;
            target = decoded;
            index = 31;
            encoded = "";
            state = 30;
            continue;
         case 30:
            target[index] = value;
            target = decoded;
            index = 32;
            encoded = "";
            state = 31;
            continue;
         case 31:
            target[index] = value;
            target = decoded;
            index = 33;
            encoded = "";
            state = 32;
            continue;
         case 32:
            target[index] = value;
            // strings is assigned before charset, because charset reads entry 29 from the table.
            strings = decoded;
            KERBEROS = new byte[]{0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
            ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            charset = Charset.forName(Aes256CtsEtype.strings[29]);
            debugTag = decodeString(decodeChars(""));
            break;
         default:
            target[index] = value;
            target = decoded;
            index = 1;
            encoded = "";
            state = 0;
            continue;
         }

         break;
      }
   }
}
