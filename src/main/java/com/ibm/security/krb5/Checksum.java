/*
 * Represents a Kerberos checksum as a type number plus raw bytes. It computes and verifies
 * checksums through ChecksumEngine, and reads and writes them as a DER sequence. Constructors
 * either wrap existing bytes, compute an unkeyed or keyed value, or decode a DER value, and parse
 * reads an optionally present context-tagged field before handing the inner sequence to the DER
 * constructor. Static helpers classify type numbers as supported, collision-proof or safe, and
 * convert between configured names and numbers. Class initialization builds the string table and
 * the supported list, then resolves both defaults from the Kerberos configuration.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.ChecksumEngine;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class Checksum {
    /**
     * Numeric type as carried in the encoding; it selects the ChecksumEngine used to compute,
     * verify and compare.
     */
    private int checksumType;
    /**
     * Raw checksum value; the wrapping constructor stores the array it is given, and getBytes
     * hands back this same reference.
     */
    private byte[] checksumBytes;
    public static final int CKSUMTYPE_NULL = 0;
    public static final int CKSUMTYPE_CRC32 = 1;
    public static final int CKSUMTYPE_RSA_MD4 = 2;
    public static final int CKSUMTYPE_RSA_MD4_DES = 3;
    public static final int CKSUMTYPE_DES_MAC = 4;
    public static final int CKSUMTYPE_DES_MAC_K = 5;
    public static final int CKSUMTYPE_RSA_MD4_DES_K = 6;
    public static final int CKSUMTYPE_RSA_MD5 = 7;
    public static final int CKSUMTYPE_RSA_MD5_DES = 8;
    public static final int CKSUMTYPE_HMAC_SHA1_DES3 = 12;
    public static final int CKSUMTYPE_HMAC_SHA1_96_AES128 = 15;
    public static final int CKSUMTYPE_HMAC_SHA1_96_AES256 = 16;
    /**
     * The only negative type number, which is why resolveDefaultType must exempt it from its
     * negative-means-unresolved test.
     */
    public static final int CKSUMTYPE_HMAC_MD5 = -138;
    /**
     * Both defaults are set once by the static initializer; CKSUMTYPE_DEFAULT feeds the
     * package-private Checksum(byte[]) constructor.
     */
    public static int CKSUMTYPE_DEFAULT;
    public static int SAFECKSUMTYPE_DEFAULT;
    /**
     * Kept sorted so that isSupportedType can use binary search.
     */
    private static final int[] supportedTypes;
    /**
     * Usage selectors passed to resolveDefaultType to choose which configuration key and fallback
     * apply.
     */
    private static final int defaultUsage = 1;
    private static final int safeUsage = 2;
    private static final String[] stringTable;

    /**
     * Looks up a configured checksum name for the usage and converts it with stringToChecksumType.
     * A missing value, a lookup failure or an unknown name leaves -1, which falls back to a fixed
     * type for that usage.
     */
    private static int resolveDefaultType(int usage) {
        int res = -1;
        String cksumTypeStr = stringTable[4];
        // Safe usage reads a different configuration key than default usage.
        if (usage == safeUsage) {
            cksumTypeStr = stringTable[2];
        }

        try {
            String cksumVal = Config.getInstance().getDefault(cksumTypeStr, stringTable[8]);
            if (cksumVal != null) {
                if (Krb5Debug.on(Krb5Debug.KDC)) {
                    (new Krb5Debug(stringTable[0] + Thread.currentThread().getName() + stringTable[3])).out(Krb5Debug.KDC, stringTable[1] + cksumTypeStr + "" + cksumVal);
                }

                // Throws for names it does not recognise; the catch below turns that into -1.
                res = stringToChecksumType(cksumVal);
            } else if (Krb5Debug.on(Krb5Debug.KDC)) {
                (new Krb5Debug(stringTable[0] + Thread.currentThread().getName() + stringTable[3])).out(Krb5Debug.KDC, stringTable[7] + cksumTypeStr + stringTable[6]);
            }
        } catch (Exception ex) {
            res = -1;
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                (new Krb5Debug(stringTable[0] + Thread.currentThread().getName() + stringTable[3])).out(Krb5Debug.KDC, stringTable[5] + cksumTypeStr + stringTable[3] + ex);
            }
        }

        // Example: -1 becomes 8 (RSA-MD5-DES) for safe usage or 7 (RSA-MD5) otherwise, while -138
        // (HMAC-MD5) is negative but valid and is kept.
        if (res < 0 && res != CKSUMTYPE_HMAC_MD5) {
            if (usage == safeUsage) {
                res = CKSUMTYPE_RSA_MD5_DES;
            } else {
                res = CKSUMTYPE_RSA_MD5;
            }
        }

        if (Krb5Debug.on(Krb5Debug.KDC)) {
            (new Krb5Debug(stringTable[0] + Thread.currentThread().getName() + stringTable[3])).out(Krb5Debug.KDC, stringTable[1] + cksumTypeStr + "" + res);
        }

        return res;
    }

    /**
     * Wraps a value without computing or checking it, as for a checksum taken from received data.
     */
    public Checksum(byte[] cksum, int cksumType) {
        this.checksumType = cksumType;
        this.checksumBytes = cksum;
    }

    /**
     * Unkeyed computation over the whole array; an unsupported type is reported as KdcErrException
     * code 50.
     */
    public Checksum(int cksumType, byte[] data) throws KdcErrException, KrbCryptoException {
        this.checksumType = cksumType;
        ChecksumEngine cs = ChecksumEngine.getInstance(this.checksumType);
        if (cs.isSupported()) {
            this.checksumBytes = cs.calculateChecksum(data, data.length);
        } else {
            throw new KdcErrException(50);
        }
    }

    /**
     * Keyed computation without a usage number; an unsupported type is reported as
     * KrbApErrException code 50.
     */
    public Checksum(int cksumType, byte[] data, EncryptionKey key) throws KdcErrException, KrbApErrException, KrbCryptoException {
        this.checksumType = cksumType;
        ChecksumEngine cs = ChecksumEngine.getInstance(this.checksumType);
        if (cs.isSupported()) {
            this.checksumBytes = cs.calculateKeyedChecksum(data, data.length, key.getBytes());
        } else {
            throw new KrbApErrException(50);
        }
    }

    /**
     * The engine recomputes over data with the key and compares the result with the stored bytes.
     */
    public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key) throws KdcErrException, KrbApErrException, KrbCryptoException {
        ChecksumEngine cs = ChecksumEngine.getInstance(this.checksumType);
        if (cs.isSupported()) {
            return cs.verifyKeyedChecksum(data, data.length, key.getBytes(), this.checksumBytes);
        } else {
            throw new KrbApErrException(50);
        }
    }

    /**
     * Relies on CKSUMTYPE_DEFAULT, which the static initializer has already resolved before any
     * instance can exist.
     */
    Checksum(byte[] data) throws KdcErrException, KrbCryptoException {
        this(CKSUMTYPE_DEFAULT, data);
    }

    /**
     * Only the four types that take a key usage number are accepted; any other type fails with
     * code 50 before an engine is fetched.
     */
    public Checksum(int cksumType, byte[] data, EncryptionKey key, int usage) throws KdcErrException, KrbApErrException, KrbCryptoException {
        if (cksumType != CKSUMTYPE_HMAC_MD5 && cksumType != CKSUMTYPE_HMAC_SHA1_DES3 && cksumType != CKSUMTYPE_HMAC_SHA1_96_AES128 && cksumType != CKSUMTYPE_HMAC_SHA1_96_AES256) {
            throw new KrbApErrException(50);
        } else {
            this.checksumType = cksumType;
            ChecksumEngine cs = ChecksumEngine.getInstance(this.checksumType);
            this.checksumBytes = cs.calculateKeyedChecksum(data, data.length, key.getBytes(), usage);
        }
    }

    /**
     * For types outside those four, usage is ignored and the check falls back to the two-argument
     * verifyKeyedChecksum, which still requires engine support.
     */
    public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key, int usage) throws KdcErrException, KrbApErrException, KrbCryptoException {
        return this.checksumType != CKSUMTYPE_HMAC_MD5 && this.checksumType != CKSUMTYPE_HMAC_SHA1_DES3 && this.checksumType != CKSUMTYPE_HMAC_SHA1_96_AES128 && this.checksumType != CKSUMTYPE_HMAC_SHA1_96_AES256 ? this.verifyKeyedChecksum(data, key) : ChecksumEngine.getInstance(this.checksumType).verifyKeyedChecksum(data, data.length, key.getBytes(), usage, this.checksumBytes);
    }

    /**
     * Checksums of different types are never equal; for the same type the byte comparison is
     * delegated to the engine.
     */
    public boolean isEqual(Checksum that) throws KdcErrException {
        if (this.checksumType != that.checksumType) {
            return false;
        } else {
            ChecksumEngine cs = ChecksumEngine.getInstance(this.checksumType);
            return cs.isChecksumEqual(this.checksumBytes, that.checksumBytes);
        }
    }

    /**
     * Expects SEQUENCE { [0] INTEGER type, [1] OCTET STRING value } in that order. Each field's
     * context number is read from the low five bits of its tag.
     */
    public Checksum(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        } else {
            DerValue der = encoding.getData().getDerValue();
            if ((der.getTag() & 31) != 0) {
                throw new Asn1Exception(Krb5.ASN1_BAD_ID);
            } else {
                this.checksumType = der.getData().getBigInteger().intValue();
                // Each getDerValue call on the sequence data advances past the field just read, so
                // this returns the second field.
                der = encoding.getData().getDerValue();
                if ((der.getTag() & 31) != 1) {
                    throw new Asn1Exception(Krb5.ASN1_BAD_ID);
                } else {
                    this.checksumBytes = der.getData().getOctetString();
                    // Any data left after the value field makes the encoding invalid.
                    if (encoding.getData().available() > 0) {
                        throw new Asn1Exception(Krb5.ASN1_BAD_ID);
                    }
                }
            }
        }
    }

    /**
     * Writes the same layout the DER constructor reads, so decoding this output yields the same
     * type and bytes.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(this.checksumType));
        // Explicit constructed context tag [0] wrapping the integer.
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(this.checksumBytes);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
        temp = new DerOutputStream();
        // The two tagged fields are wrapped in an outer SEQUENCE.
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /**
     * When optional and the next tag's low five bits differ from tag, returns null without
     * consuming input; otherwise a mismatch throws. Example: with tag 3, a next byte of 0xA3 gives
     * 0xA3 & 31 = 3, so it is parsed.
     */
    public static Checksum parse(DerInputStream in, byte tag, boolean optional) throws Asn1Exception, IOException {
        if (optional) {
            byte nextByte = (byte)in.peekByte();
            if ((nextByte & 31) != tag) {
                return null;
            }
        }

        DerValue der = in.getDerValue();
        if (tag != (der.getTag() & 31)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        } else {
            // The explicit tag wraps the inner sequence, which the DER constructor then decodes.
            DerValue subDer = der.getData().getDerValue();
            return new Checksum(subDer);
        }
    }

    /**
     * Returns the stored array itself, so a caller that modifies it changes this checksum.
     */
    public final byte[] getBytes() {
        return this.checksumBytes;
    }

    public final int getType() {
        return this.checksumType;
    }

    /**
     * Arrays.binarySearch only gives a meaningful answer because supportedTypes was sorted in the
     * static initializer.
     */
    public static boolean isSupportedType(int cksumType) {
        return Arrays.binarySearch(supportedTypes, cksumType) >= 0;
    }

    /**
     * Same answer as isSupportedType.
     */
    public static boolean isValidType(int cksumType) {
        return isSupportedType(cksumType);
    }

    public boolean isCollisionProofType() {
        return isCollisionProofType(this.checksumType);
    }

    /**
     * Collision-proof types include RSA-MD5 (7), which isSafeType excludes; otherwise the two
     * lists contain the same types.
     */
    public static boolean isCollisionProofType(int type) {
        return type == CKSUMTYPE_DES_MAC || type == CKSUMTYPE_DES_MAC_K || type == CKSUMTYPE_RSA_MD5 || type == CKSUMTYPE_RSA_MD5_DES || type == CKSUMTYPE_HMAC_SHA1_DES3 || type == CKSUMTYPE_HMAC_SHA1_96_AES128 || type == CKSUMTYPE_HMAC_SHA1_96_AES256 || type == CKSUMTYPE_HMAC_MD5;
    }

    public static int[] getSupportedTypes() {
        return supportedTypes;
    }

    public boolean isSafeType() {
        return isSafeType(this.checksumType);
    }

    public static boolean isSafeType(int type) {
        return type == CKSUMTYPE_DES_MAC || type == CKSUMTYPE_DES_MAC_K || type == CKSUMTYPE_RSA_MD5_DES || type == CKSUMTYPE_HMAC_SHA1_DES3 || type == CKSUMTYPE_HMAC_SHA1_96_AES128 || type == CKSUMTYPE_HMAC_SHA1_96_AES256 || type == CKSUMTYPE_HMAC_MD5;
    }

    /**
     * Matches names case-insensitively against table entries. A null name or one that matches no
     * entry is passed to I18NException.throwException, and an unmatched name is also given to it
     * as an argument.
     */
    public static int stringToChecksumType(String cksType) throws Exception {
        if (cksType == null) {
            I18NException.throwException(stringTable[9]);
        }

        if (cksType.equalsIgnoreCase(stringTable[11])) {
            return CKSUMTYPE_HMAC_SHA1_DES3;
        } else if (cksType.equalsIgnoreCase(stringTable[17])) {
            return CKSUMTYPE_RSA_MD5_DES;
        } else if (cksType.equalsIgnoreCase(stringTable[10])) {
            return CKSUMTYPE_RSA_MD5;
        } else if (cksType.equalsIgnoreCase(stringTable[14])) {
            return CKSUMTYPE_HMAC_MD5;
        } else if (cksType.equalsIgnoreCase(stringTable[15])) {
            return CKSUMTYPE_DES_MAC;
        } else if (cksType.equalsIgnoreCase(stringTable[18])) {
            return CKSUMTYPE_DES_MAC_K;
        } else if (cksType.equalsIgnoreCase(stringTable[16])) {
            return CKSUMTYPE_HMAC_SHA1_96_AES128;
        } else if (cksType.equalsIgnoreCase(stringTable[13])) {
            return CKSUMTYPE_HMAC_SHA1_96_AES256;
        } else if (cksType.equalsIgnoreCase(stringTable[19])) {
            return CKSUMTYPE_CRC32;
        } else {
            I18NException.throwException(stringTable[12], new String[]{cksType});
            return -999;
        }
    }

    /**
     * Maps each named type back to its table entry; any other number yields a formatted message
     * that includes the number.
     */
    public static String checksumTypeToString(int cksType) {
        switch(cksType) {
        case CKSUMTYPE_CRC32:
            return stringTable[21];
        case CKSUMTYPE_DES_MAC:
            return stringTable[15];
        case CKSUMTYPE_DES_MAC_K:
            return stringTable[18];
        case CKSUMTYPE_RSA_MD5:
            return stringTable[10];
        case CKSUMTYPE_RSA_MD5_DES:
            return stringTable[17];
        case CKSUMTYPE_HMAC_SHA1_DES3:
            return stringTable[11];
        case CKSUMTYPE_HMAC_SHA1_96_AES128:
            return stringTable[16];
        case CKSUMTYPE_HMAC_SHA1_96_AES256:
            return stringTable[13];
        case CKSUMTYPE_HMAC_MD5:
            return stringTable[14];
        default:
            return PropertyResource.getExceptionInstance().getFormattedString(stringTable[20], new Integer[]{new Integer(cksType)});
        }
    }

    static {
        String[] strTab = new String[22];
        strTab[0] = "";
        strTab[1] = "";
        strTab[2] = "";
        strTab[3] = "";
        strTab[4] = "";
        strTab[5] = "";
        strTab[6] = "";
        strTab[7] = "";
        strTab[8] = "";
        strTab[9] = "";
        strTab[10] = "";
        strTab[11] = "";
        strTab[12] = "";
        strTab[13] = "";
        strTab[14] = "";
        strTab[15] = "";
        strTab[16] = "";
        strTab[17] = "";
        strTab[18] = "";
        strTab[19] = "";
        strTab[20] = "";
        strTab[21] = "";

        // each entry is XOR-decoded with a repeating five-value key, then interned
        for (int k = 0; k < strTab.length; k++) {
            // Entries are decoded one character at a time, with the key position taken from the
            // character index modulo 5.
            char[] t = strTab[k].toCharArray();
            for (int j = 0; j < t.length; j++) {
                switch(j % 5) {
                case 0:
                    t[j] = (char)(t[j] ^ 66);
                    break;
                case 1:
                    t[j] = (char)(t[j] ^ 19);
                    break;
                case 2:
                    t[j] = (char)(t[j] ^ 52);
                    break;
                case 3:
                    t[j] = (char)(t[j] ^ 13);
                    break;
                default:
                    t[j] = (char)(t[j] ^ 86);
                    break;
                }
            }
            strTab[k] = (new String(t)).intern();
        }

        // stringTable and supportedTypes must be assigned before the defaults are resolved below,
        // because resolveDefaultType and stringToChecksumType read the table.
        stringTable = strTab;
        supportedTypes = new int[]{CKSUMTYPE_RSA_MD5, CKSUMTYPE_HMAC_SHA1_DES3, CKSUMTYPE_HMAC_SHA1_96_AES128, CKSUMTYPE_HMAC_SHA1_96_AES256};
        // Sorting keeps the binary-search requirement true even if entries are listed out of
        // order.
        Arrays.sort(supportedTypes);
        // Resolved last, once per class load, from the Kerberos configuration; failures fall back
        // to the fixed types rather than stopping class initialization.
        CKSUMTYPE_DEFAULT = resolveDefaultType(defaultUsage);
        SAFECKSUMTYPE_DEFAULT = resolveDefaultType(safeUsage);
    }
}
