/*
 * Holds one pre-authentication item, an integer type and an opaque byte value, and converts it to
 * and from a DER SEQUENCE with context tags [1] and [2]. Both fields are required in the encoding
 * and must appear in that order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the PA-DATA type of RFC 4120.
 *
 * PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING }
 */
public class PAData {
    private int pADataType;
    private byte[] pADataValue;

    public PAData(int new_pADataType, byte[] new_pADataValue) {
        pADataType = new_pADataType;
        pADataValue = new_pADataValue;
    }

    /**
     * There is no tag [0]: the first field must be [1], and a missing or reordered field fails the
     * tag check that expects it.
     */
    public PAData(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // intValue keeps only the low 32 bits of the decoded INTEGER.
        pADataType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 2) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        pADataValue = der.getData().getOctetString();
        // Any bytes after padata-value are rejected.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(pADataType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.putOctetString(pADataValue);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public int getType() {
        return pADataType;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in later encodings.
     */
    public byte[] getValue() {
        return pADataValue;
    }
}
