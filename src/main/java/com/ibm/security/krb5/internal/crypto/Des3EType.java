package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.GeneralString;

import java.security.SecureRandom;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * This class handles the operations needed for encryption/decryption 
 * with the Des3 encryption type.  It also implements associated 
 * methods stringToKey, deriveKey and makeKey.  
 */
public final class Des3EType extends EncryptionType {

   /** 
    * Key derivation well-known constants.
    */

   public static final int KD_AS_REQ_PA_ENC_TS	        = 1;
   public static final int KD_KDC_REP_TICKET	        = 2;
   public static final int KD_AS_REP_ENCPART		= 3;
   public static final int KD_TGS_REQ_AD_SESSKEY	= 4;
   public static final int KD_TGS_REQ_AD_SUBKEY	= 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM	= 6;
   public static final int KD_TGS_REQ_AUTH		= 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY	= 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY	= 9;
   public static final int KD_AP_REQ_AUTH_CKSUM	= 10;
   public static final int KD_AP_REQ_AUTH		= 11;
   public static final int KD_AP_REP_ENCPART		= 12;
   public static final int KD_KRB_PRIV_ENCPART		= 13;
   public static final int KD_KRB_CRED_ENCPART		= 14;
   public static final int KD_KRB_SAFE_CKSUM		= 15;
   public static final int KD_APP_DATA_ENCRYPT		= 16;
   public static final int KD_APP_DATA_CKSUM		= 17;
   public static final int KD_KRB_ERROR_CKSUM		= 18;
   public static final int KD_AD_KDCISSUED_CKSUM	= 19;
   public static final int KD_AD_MTE			= 20;
   public static final int KD_AD_ITE			= 21;
   public static final int KD_GSS_DES_WRAP		= 22;
   public static final int KD_GSS_DES_MIC		= 23;
   public static final int KD_GSS_DES_SEQ		= 24;

   /** 
    * Key derivation well-known constants.
    */
   public static final byte KD_CHECKSUM      = (byte) 0x99;
   public static final byte KD_ENCRYPTION    = (byte) 0xAA;
   public static final byte KD_INTEGRITY     = (byte) 0x55;

   /** 
    * Key, nfold, and block sizes for des3. 
    */
   public static final int KEY_SIZE          = 24;
   public static final int NFOLD_SIZE        = 21;
   public static final int BLOCK_SIZE        =  8;

   /** 
    * Size of a sha1 digest.
    */
   public static final int SHA1_DIGEST_SIZE  = 20;

   /** 
    * Constant used for string to key, and zero initial 
    * vector (IV).
    */
   static private final byte[] KERBEROS = 
   { 0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73 };
   static private final byte[] ZERO_IV = 
   { 0, 0, 0, 0, 0, 0, 0, 0 };

   /** 
    * Prefix for debug messages. 
    */
   static private String DES3;

    private byte[] decrypted = null;
    @Override
    public int eType() { return 16; }
    @Override
    public final byte[] decryptedData(byte[] cipher) { return decrypted; }
    @Override
    public int confounderSize() { return BLOCK_SIZE; }
    @Override
    public int minimumPadSize() { return 0; }
    @Override
    public int blockSize() {return BLOCK_SIZE;}
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException
      { return null; }
    @Override
    public int checksumSize() { return -1; }
    @Override
    public int checksumType() { return -1; }
    @Override
    public int keyType() { return 16; }
    @Override
    public int keySize() { return KEY_SIZE; }
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec)  
        throws KrbCryptoException
    { 
			I18NException.throwUnsupportedOperationException(strings[4]);
        return null;
    }
    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException
		{
			I18NException.throwUnsupportedOperationException(strings[4]);
		}
    @Override
    public final byte[] encrypt(byte[] data, byte[] key)  
        throws KrbCryptoException
    { 
			I18NException.throwUnsupportedOperationException(strings[4]);
			return null;
		}
    @Override
    public final void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException
		{ 
			I18NException.throwUnsupportedOperationException(strings[4]);
		}

    @Override
    public final void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException
    { decrypt (cipher, key, null, usage); }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
        throws KrbApErrException, KrbCryptoException
    {
              if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
                Krb5Debug debug;
                   debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
                   debug.out (Krb5Debug.CRYPTO, DES3 + strings[17] + usage);
              }

              checkInputs  (cipher, key, ivec, usage);

            if (cipher.length < SHA1_DIGEST_SIZE)
                I18NException.throwIllegalArgumentException(strings[18]);

            if (ivec == null) ivec = ZERO_IV;

            byte[] Ke = null;
            byte[] Ki = null;

            try {
                byte[] usageConstant = new byte [5];
                intToBytesMSBF (usage, usageConstant);
                // Get conf, msg, mac from data. 
                int msgLen = cipher.length - SHA1_DIGEST_SIZE;
                byte[] msg  = new byte [msgLen];
                System.arraycopy(cipher, 0,    msg, 0, msgLen);

                // Derive Ke
                usageConstant[4] = KD_ENCRYPTION;
                Ke = deriveKey (key, usageConstant);

                // Decrypt 
                byte[] temp = des3encrypt (msg, ivec, Ke, Cipher.DECRYPT_MODE);

                // Derive Ki
                byte[] mac = new byte [SHA1_DIGEST_SIZE];
                System.arraycopy(cipher, msgLen, mac, 0, SHA1_DIGEST_SIZE);
                usageConstant[4] = KD_INTEGRITY;
                Ki = deriveKey (key, usageConstant);
                // Calculate mac on decrypted output and see if it's
                // the same as " mac"
                if (!MessageDigest.isEqual (hmacSha1 (temp, Ki), mac)) {
                     if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
                        Krb5Debug debug;
                           debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
                           debug.out (Krb5Debug.CRYPTO, DES3 + strings[16]);
                           debug.out (Krb5Debug.CRYPTO, DES3 + strings[15] +
                        new HexDumpEncoder().encodeBuffer(mac));
                    }
                    throw new KrbApErrException (31);
                }

                if (temp.length < BLOCK_SIZE) {
                    throw new KrbApErrException (31, 
                        strings[14], null);
                }
                // The real message (removing the 8 byte confounder)
                decrypted  = new byte [temp.length - BLOCK_SIZE];
                System.arraycopy(temp, BLOCK_SIZE, 
                    decrypted , 0, 
                    decrypted .length);
                if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
                       Krb5Debug debug;
						debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
						debug.out (Krb5Debug.CRYPTO, DES3 + strings[19]);
						debug.out (Krb5Debug.CRYPTO, decrypted);
                }
            } 
        catch (KrbApErrException krbApErrEx) {
                throw krbApErrEx;
            }
        catch (KrbCryptoException krbCryptEx) {
                throw krbCryptEx;
            }
        catch (Exception e) {
               throw new KrbCryptoException (e.toString(), true);
           }
	   finally 
	       {
		    if (Ke != null) Arrays.fill (Ke, (byte) 0);
		    if (Ki != null) Arrays.fill (Ki, (byte) 0);
	       }
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage)  
        throws KrbCryptoException
		{ 
			return encrypt (data, key, null, usage); 
		}

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) 
        throws KrbCryptoException
    {
       if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
                       Krb5Debug debug;
						debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
						debug.out (Krb5Debug.CRYPTO, DES3 + strings[13] + usage);
          }
        checkInputs (data, key, ivec, usage);

        // Use a zero IV if none is given.
        if (ivec == null) ivec = ZERO_IV;

		byte[] Ke = null; // needed only for derive/finally
		byte[] Ki = null; // needed only for derive/finally
		try {	

			// key for encryption.
	 		byte[] usageConstant = new byte [5];
			intToBytesMSBF (usage, usageConstant);
			usageConstant[4] = KD_ENCRYPTION;
			Ke = deriveKey(key, usageConstant);

			// Calculate the key for the check sum. It
			// involves changing the 5th byte of usageConstant to 0x55
			usageConstant[4] = KD_INTEGRITY;
			Ki = deriveKey(key, usageConstant);

		
			// Generate the confounder.
			byte[] conf = Confounder.generate (BLOCK_SIZE);

			// calculate length of padded message.
				int pad = 0;
			if (data.length % BLOCK_SIZE != 0) {
				pad = BLOCK_SIZE - (data.length % BLOCK_SIZE);
			}
				
			// New data to hold confounder and padded data. 

			byte[] temp = new byte [conf.length + data.length + pad];
			System.arraycopy(conf,  0,    temp,  0,               conf.length);
			System.arraycopy(data,  0,    temp,  conf.length,     data.length);
			if (pad != 0) {
				Arrays.fill (temp, conf.length+data.length, 
						temp.length, (byte) 0);
			}
				
			// Encrypt and calculate checksum
			byte[] result = des3encrypt (temp, ivec, Ke, Cipher.ENCRYPT_MODE);
			byte[] mac = hmacSha1 (temp, Ki);

			// Concat encrypted data and mac.
			byte[] cOut = new byte [result.length + mac.length];
			System.arraycopy(result, 0,    cOut, 0,             result.length);
			System.arraycopy(mac,    0,    cOut, result.length, mac.length);

      if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
      Krb5Debug debug;
	debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
	debug.out (Krb5Debug.CRYPTO, DES3 + strings[12]);
	debug.out (Krb5Debug.CRYPTO, cOut);
		}
		return cOut;
	} catch (KrbCryptoException krbCryptEx) {
			throw krbCryptEx;
		} catch (Exception e) {
        		throw new KrbCryptoException(e.toString(), true);
		} finally {
			// destroy the keys.
			if (Ke != null) Arrays.fill (Ke, (byte) 0);
			if (Ki != null) Arrays.fill (Ki, (byte) 0);
		}
	}

	/**
	 * Helper routine to check inputs.
	 * @param data Bytes that needs to be encrypted or decrypted.
	 * @param key The community key suitably sized for this algorithm
	 * @param ivec Initial vector for encryption, or null.
	 * @param usage Key usage number.
	 */
	private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {

		if (data == null) 
			I18NException.throwIllegalArgumentException(strings[2]);

		if (key == null)
			I18NException.throwIllegalArgumentException(strings[1]);

		if (key.length != KEY_SIZE)
			I18NException.throwIllegalArgumentException(strings[3],
					new Integer[] {new Integer(KEY_SIZE), new Integer(key.length)});

		if (ivec != null && ivec.length != BLOCK_SIZE)
			I18NException.throwIllegalArgumentException(strings[0],
					new Integer[] {new Integer(BLOCK_SIZE), new Integer(ivec.length)});
	}

    /**
     * This routine encrypts/decrypts the cleartext with Des3.
     * 
     * @param data The data that needs to be encrypted or decrypted.
     * @param ivec Initial vector if it needs to be used
     * @param key Symmetric key
     * @param encryptFlag Cipher mode, encrypt or decrypt.
     */
    public static final byte[] des3encrypt(byte[] data, byte[] ivec, 
        byte[] key, int encryptFlag) 
        throws KrbCryptoException
    {
        try {
            Cipher des3 = Cipher.getInstance (strings[5]);
            SecretKeySpec des3Key = new SecretKeySpec (key, strings[9]);
            if (ivec == null) ivec = ZERO_IV;
            IvParameterSpec iv = new IvParameterSpec(ivec);
            des3.init (encryptFlag, des3Key, iv, new SecureRandom());
            byte[] result = des3.doFinal (data);
            if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
               Krb5Debug debug;
                   debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
				debug.out (Krb5Debug.CRYPTO, DES3 + strings[7]);
				debug.out (Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (Exception e) {
           throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * This routine calculates an hmac-sha1 mac.
     * @param transform This input is the data returned after the encryption 
     * step of the hmac-sha1 procedure
     * @param key Calculated derived key using the key derivation function.
     */
    static final byte[] hmacSha1 (byte[] transform, byte[] key) 
        throws KrbCryptoException
       { 
        byte[] result = null;
        Mac mac;
        try {
            mac = Mac.getInstance (strings[21]);
            mac.init (new SecretKeySpec (key, strings[24]));
            mac.update (transform);
            result = mac.doFinal ();
        } 
        catch (Exception e) {
            throw new KrbCryptoException (e.toString(), true);
        }
        // The mac must have the size of a sha1 digest.
		if (result.length != SHA1_DIGEST_SIZE)
			throw new KrbCryptoException (strings[23],
				new Integer[] { new Integer (result.length), new Integer (SHA1_DIGEST_SIZE)});
        if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
           Krb5Debug debug;
                   debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
			debug.out (Krb5Debug.CRYPTO, DES3 + strings[22]);
			debug.out (Krb5Debug.CRYPTO, result);
        }
        return result;
    }

    /**
     * Puts a number in MSBF form into the first 4 bytes of the given
     * array.
     * @param input An input integer
     * @param temp Array receiving the bytes
     */
    final static void intToBytesMSBF (int input, byte[] temp)  {
        temp [0] = (byte) (input >>> 24);
        temp [1] = (byte) (input >>> 16);
        temp [2] = (byte) (input >>> 8);
        temp [3] = (byte) input;
    }

    /**
     * Returns a number in MSBF form as a new array of 4 bytes.
     * @param input An input integer
     */
    private final static byte[] intToBytesMSBF (int input)  {
		byte[] result = new byte [4];	
		result[0] = (byte) (input >>> 24);
        result[1] = (byte) (input >>> 16);
        result[2] = (byte) (input >>> 8);
        result[3] = (byte) input;
		return result;
    }
    
    /** 
     * String to key: the password is n-folded to 21 bytes, made into
     * a parity-adjusted key and then used to derive the final key
     * with the KERBEROS constant.
     *
     * @param key Password String used as an input
     */
    public static final byte[] stringToKey (String key) 
        throws KrbCryptoException
      {
		if (key == null) {
			I18NException.throwIllegalArgumentException (strings[20] );
		}
        // Fold the key to 168 bits. 
        byte[] folded   = (new NFold (key)).fold (NFOLD_SIZE);
        // To set parity.
        byte[] tempKey  = makeKey (folded);
        // Simple encryption and checksum
        return deriveKey (tempKey, KERBEROS);
    }
    
    /** 
     * String to key with a Kerberos specific salt. The salt, if
     * present, is appended to the password.
     * 
     * @param key Password String used as an input.
     * @param salt Salt to vary the key, or null.
     */
    public static final byte[] stringToKey (String key, String salt)
        throws KrbCryptoException
      {
			return salt != null ?
                            stringToKey (key + salt) :
                            stringToKey (key);
		}


    /**
     * Derives a key from the bytes of the string constant.
     * @param key The community key used for encryption.
     * @param constant Constant String used as an input.
     */
	  public static final byte[] deriveKey (byte[] key, String constant)
	   throws KrbCryptoException
	  {
			if (constant == null) {
				I18NException.throwIllegalArgumentException(strings[25]);
			}

			byte[] derived = null;
			try {
                          if (GeneralString.getAltCharset()) {
                              derived = constant.getBytes(strings[26]);
						  }
                          else {
                              derived = constant.getBytes(strings[27]);
						  }
			} catch (Exception e) {
			        derived = constant.getBytes();
            }
            return deriveKey (key, derived);
        }
        

        public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException
        {
                return deriveKey(key, intToBytesMSBF(usage));
        }
    /**
     * psuedo-random: nfold the constant to the block size, encrypt it
     * repeatedly using the key and take the output as a new key.
     * @param key The community key used for encryption.
     * @param constant Constant bytes used as an input.
     */
    public static final byte[] deriveKey (byte[] key, byte[] constant) 
        throws KrbCryptoException
    {
		if (key == null) 
			I18NException.throwIllegalArgumentException(strings[1]);
		if (constant == null) 
			I18NException.throwIllegalArgumentException(strings[25]);

		if (key.length != KEY_SIZE) 
			I18NException.throwIllegalArgumentException(strings[3],
					new Integer[] { new Integer (KEY_SIZE), new Integer(key.length)});

	   	byte[] derive   = null; // Derived bytes
		byte[] result   = null; // Result to be returned
		byte[] temp     = null; // Temp key.

		// Nfold the constant to one block, unless it already is one.
		byte fold[];
		if (constant.length == BLOCK_SIZE) {
			fold = new byte [BLOCK_SIZE];	
			System.arraycopy(constant, 0, fold, 0, BLOCK_SIZE);
		} else {
			fold = (new NFold (constant)).fold (BLOCK_SIZE);
		}

		derive = new byte [NFOLD_SIZE]; // Derived bytes
		for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
			// no ivec. So, repeated encryptions are not required.
			temp = des3encrypt (fold, null, key, Cipher.ENCRYPT_MODE);

			// if final 8 byte data, just append it to result.
			if ((NFOLD_SIZE - i) <= BLOCK_SIZE) {
     				System.arraycopy (temp, 0, derive, i, NFOLD_SIZE-i);
				break;
			// else select as many bytes as possible and continue encrypting.
			} else {
				System.arraycopy (temp, 0, derive, i, BLOCK_SIZE);
     				System.arraycopy (temp, 0, fold, 0, BLOCK_SIZE);
			}
		}
		Arrays.fill (fold, (byte) 0); 
		Arrays.fill (temp, (byte) 0); 

	    // Set parity for a DES key and return it.
	    result = makeKey (derive);

           if (Krb5Debug.on (Krb5Debug.CRYPTO)) {
              Krb5Debug debug;
                  debug = new Krb5Debug (strings[6] + Thread.currentThread().getName () + strings[8]);
			debug.out (Krb5Debug.CRYPTO, DES3 + strings[28]);
           }
        return result;
    }

    /** 
     * Takes 21 bytes and returns a key filling out the 24 byte
	 * array that can be used by the JCE to create key specs.
     * @param in Input byte array that needs to be made an odd parity key.
     */
    private static final byte[] makeKey (byte[] in)  {
		if (in == null) {
			I18NException.throwIllegalArgumentException(strings[10]);
		}
		if (in.length != NFOLD_SIZE) {
		  I18NException.throwIllegalArgumentException (strings[11],
				new Integer[] {new Integer(in.length), new Integer (NFOLD_SIZE)} );
		}

        byte[] result = new byte [KEY_SIZE];
        int i = 0;
        while (i < KEY_SIZE/8) {
            System.arraycopy(in, (i*7), result, (i*8), 7);
            result[(i*8)+7] = (byte)
            ((((result [(i*8)+0] & 0xFF) & 0x01) << 1) |
             (((result [(i*8)+1] & 0xFF) & 0x01) << 2) |
             (((result [(i*8)+2] & 0xFF) & 0x01) << 3) |
             (((result [(i*8)+3] & 0xFF) & 0x01) << 4) |
             (((result [(i*8)+4] & 0xFF) & 0x01) << 5) |
             (((result [(i*8)+5] & 0xFF) & 0x01) << 6) |
             (((result [(i*8)+6] & 0xFF) & 0x01) << 7));
            DesKeyParity.setParity (result, (i*8));
            i++;
        }

	return result;
    }
    
    private static char[] xorChars(String s) {
	char[] c = s.toCharArray();
	int len = c.length;
	if (len < 2) {
	    if (len == 0)
		return c;
	    // A single character gets an extra mask.
	    c[0] ^= 24;
	    return c;
	} else {
	    return c;
	}
    }
    
    private static String xorToString(char[] c) {
	int len = c.length;
	int[] mask = { 44, 60, 116, 105, 24 };

	for (int i = 0, n = len; i < n; i ++) {
	    c[i] ^= mask[i%5];
	}
	return new String(c).intern();
    }

    private static final String[] strings = new String[29];
    
    static {
	String[] theStrings = strings;
	int stringIndex = 0;

	String workString = "";
	char[] workArray;
	// Decode the string table.
	do {
	    workArray = xorChars(workString);
	    theStrings[stringIndex++] = xorToString(workArray);
        } while(stringIndex < 29);

	DES3 = xorToString(xorChars(""));
    }

}
