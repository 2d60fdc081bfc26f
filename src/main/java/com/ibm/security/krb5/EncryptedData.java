/*
 * Holds a Kerberos cipher text along with its encryption type and optional key version, and moves
 * it between DER and objects. Encrypting goes through the constructor that takes a key. Decrypting
 * is done with a key of the same type, after which reset cuts any trailing padding from the plain
 * text before it is parsed as DER. The other constructor and parse read the DER form, and
 * asn1Encode writes it. Small static tests classify encryption type numbers.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Encrypted data (RFC 4120 EncryptedData): the encryption type, the key version number if known and the cipher.
 * Data encrypted with the null key (type 0) is carried in clear.
 */
public class EncryptedData {
    private int eType;
    /**
     * Null when the key had no version or the encoding lacked field [1]; asn1Encode then omits
     * that field.
     */
    private Integer kvno;
    private byte[] cipher;

    /**
     * The type and key version come from the key, and usage is handed to the type's encrypt, so
     * decryption must use the same usage.
     */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KdcErrException, KrbCryptoException {
        this.eType = key.getEType();
        this.kvno = key.getKeyVersionNumber();
        if (this.eType == 0) {
            this.cipher = plain.clone();
        } else {
            this.cipher = EncryptionType.getInstance(this.eType).encrypt(plain, key.getBytes(), usage);
        }
    }

    // The plain text, confounder removed; a DES family type may leave padding after it (see reset).
    public byte[] decrypt(EncryptionKey key, int usage) throws KdcErrException, KrbApErrException, KrbCryptoException {
        // A key of a different type is refused with code 45 before any decryption is tried.
        if (key.getEType() != this.eType) {
            throw new KrbApErrException(45);
        }
        if (this.eType == 0) {
            return this.cipher.clone();
        }
        EncryptionType type = EncryptionType.getInstance(this.eType);
        type.decrypt(this.cipher, key.getBytes(), usage);
        return type.decryptedData(this.cipher);
    }

    // With encoded set, the data cut to the DER value it begins with.
    public byte[] reset(byte[] data, boolean encoded) {
        if (!encoded) {
            return data;
        }
        // Reads the DER length at byte 1. In short form, 0x05 gives 2 + 5 = 7 bytes kept. In long
        // form, 0x82 followed by 0x01 0x00 gives length 256 and a header of 4, so 260 bytes are
        // kept. data must hold at least that many bytes.
        int length = data[1] & 0xFF;
        int header = 2;
        if (length > 127) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[2 + i] & 0xFF);
            }
            header += count;
        }
        byte[] result = new byte[header + length];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        // Only the low five bits, the context tag number, are checked, so field [0] must come
        // first.
        if ((der.getTag() & 31) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        this.eType = der.getData().getBigInteger().intValue();
        // Peeks without consuming, so field [1] is read only when present and the cipher in field
        // [2] is read next either way.
        if ((encoding.getData().peekByte() & 31) == 1) {
            der = encoding.getData().getDerValue();
            this.kvno = Integer.valueOf(der.getData().getBigInteger().intValue());
        }
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 31) != 2) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        this.cipher = der.getData().getOctetString();
        // Any bytes left after field [2] make the encoding invalid.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(this.eType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), temp);
        if (this.kvno != null) {
            temp = new DerOutputStream();
            // kvno is a UInt32
            temp.putInteger(BigInteger.valueOf(this.kvno.longValue() & 0xFFFFFFFFL));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
        }
        temp = new DerOutputStream();
        temp.putOctetString(this.cipher);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)2), temp);
        temp = new DerOutputStream();
        // The three fields, each inside its own explicit context tag, are wrapped in one SEQUENCE.
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /**
     * Reads an EncryptedData wrapped in the explicit context tag. When optional is set and the
     * next tag differs, it returns null without consuming anything, so the caller can go on to its
     * next field.
     */
    public static EncryptedData parse(DerInputStream in, byte tag, boolean optional) throws Asn1Exception, IOException {
        if (optional && (((byte)in.peekByte()) & 31) != tag) {
            return null;
        }
        DerValue der = in.getDerValue();
        if (tag != (der.getTag() & 31)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new EncryptedData(der.getData().getDerValue());
    }

    public int getEType() {
        return this.eType;
    }

    public Integer getKeyVersionNumber() {
        return this.kvno;
    }

    public byte[] getBytes() {
        // Returns the internal array, so changes made by the caller alter this object.
        return this.cipher;
    }

    public String encTypeToString() {
        return encTypeToString(this.eType);
    }

    public static String encTypeToString(int eType) {
        return EncryptionType.getName(eType);
    }

    public boolean isDesEncType() {
        return isDesEncType(this.eType);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(this.eType);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(this.eType);
    }

    // DES (1, 2, 3) and triple DES (16): their plain text comes padded with zeros.
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3 || eType == 16;
    }

    public static boolean isAES128EncType(int eType) {
        return eType == 17;
    }

    public static boolean isAES256EncType(int eType) {
        return eType == 18;
    }

    // RC4-HMAC (RFC 4757)
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }
}
