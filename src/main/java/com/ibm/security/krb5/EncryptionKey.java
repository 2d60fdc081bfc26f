/*
 * Holds a Kerberos key, its type and an optional version number. It builds keys from raw bytes,
 * from a password and salt, or from DER. The DER form holds only the type and value, so a parsed
 * key has a null version. findKey picks the key that matches a reply's type and version from a set
 * of keys. destroy zeros the bytes in place, and every holder of the array returned by getBytes
 * sees the zeros.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.Aes256CtsEtype;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 EncryptionKey) with its key version number, which the DER form does not carry.
 */
public class EncryptionKey {
    // The key of the null encryption type: data encrypted with it stays in clear.
    public static final EncryptionKey NULL_KEY = new EncryptionKey(new byte[0], 0, null);

    private int keyType;
    private byte[] keyValue;
    /**
     * Null when unknown; asn1Encode never writes it.
     */
    private Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        // Copies the bytes, so later changes to the caller's array do not reach the key.
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public EncryptionKey(int keyType, byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    // The key made from a password and a salt (RFC 3961, 3962 string-to-key).
    public EncryptionKey(String password, String salt, int etype) throws KdcErrException, KrbCryptoException {
        this.keyType = etype;
        // Only types 16, 17 and 18 can be derived from a password; any other type throws code 14
        // and no key is built.
        switch (etype) {
        case 16:
            this.keyValue = Des3EType.stringToKey(password, salt);
            break;
        case 17:
            this.keyValue = Aes128CtsHmacSha1.deriveKeyWithSalt(password, salt);
            break;
        case 18:
            this.keyValue = Aes256CtsEtype.stringToKey(password, salt);
            break;
        default:
            throw new KdcErrException(14);
        }
    }

    // The default type is AES128.
    public EncryptionKey(String password, String salt) throws KdcErrException, KrbCryptoException {
        this(password, salt, 17);
    }

    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if ((der.getTag() & 31) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The type must come in field [0] before the value in field [1]; the order is fixed by the
        // reads.
        this.keyType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 31) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        this.keyValue = der.getData().getOctetString();
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(BigInteger.valueOf(this.keyType));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(this.keyValue);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static EncryptionKey parse(DerInputStream in, byte tag, boolean optional) throws Asn1Exception, IOException {
        if (optional && (((byte)in.peekByte()) & 31) != tag) {
            return null;
        }
        DerValue der = in.getDerValue();
        if (tag != (der.getTag() & 31)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new EncryptionKey(der.getData().getDerValue());
    }

    /**
     * The key of the type and version number among keys, skipping nulls. A key of unknown version serves when
     * no key has the version; without a version, the first key of the type serves.
     */
    public static EncryptionKey findKey(int etype, Integer kvno, EncryptionKey[] keys) {
        EncryptionKey unversioned = null;
        for (int i = 0; i < keys.length; i++) {
            EncryptionKey key = keys[i];
            if (key == null || key.keyType != etype) {
                continue;
            }
            // With keys of type 17 as {kvno 2, kvno null, kvno 3}, findKey(17, 3) returns the
            // third key, findKey(17, 5) returns the second, and findKey(17, null) returns the
            // first.
            if (kvno == null || kvno.equals(key.kvno)) {
                return key;
            }
            if (key.kvno == null && unversioned == null) {
                unversioned = key;
            }
        }
        return unversioned;
    }

    public final byte[] getBytes() {
        // Returns the internal array, not a copy.
        return this.keyValue;
    }

    public final int getEType() {
        return this.keyType;
    }

    public final Integer getKeyVersionNumber() {
        return this.kvno;
    }

    @Override
    public Object clone() {
        // Goes through the copying constructor, so destroying the clone leaves this key's bytes
        // intact.
        return new EncryptionKey(this.keyValue, this.keyType, this.kvno);
    }

    // Overwrites the key bytes.
    public void destroy() {
        Arrays.fill(this.keyValue, (byte)0);
    }
}
