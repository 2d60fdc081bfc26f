/*
 * Holds one authorization-data element as a numeric type plus raw bytes, and moves it between
 * three forms: the DER SEQUENCE it decodes from, the DER bytes asn1Encode builds, and the
 * credentials-cache layout writeEntry writes. Decoding and encoding mirror each other field by
 * field, context tag 0 then tag 1, so an encoded entry decodes back to the same type and bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.ccache.CCacheOutputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * One element of AuthorizationData.
 *
 * SEQUENCE { ad-type [0] Int32, ad-data [1] OCTET STRING }
 */
public class AuthorizationDataEntry implements Cloneable {
    public int adType;
    public byte[] adData;

    public AuthorizationDataEntry(int type, byte[] data) {
        adType = type;
        adData = data;
    }

    public Object clone() {
        // The copy gets its own data array, so changing one entry's bytes leaves the other alone;
        // a null array stays null.
        return new AuthorizationDataEntry(adType, adData == null ? null : adData.clone());
    }

    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        // Only the low five bits, the tag number, are compared; the class and constructed bits are
        // not checked.
        if ((der.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        adType = der.getData().getBigInteger().intValue();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        adData = der.getData().getOctetString();
        // Bytes left after ad-data make the entry malformed, so decoding fails instead of dropping
        // them.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(adType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(adData);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /**
     * Writes the entry in credentials cache form: 16-bit type, counted data.
     */
    public void writeEntry(CCacheOutputStream cos) throws IOException {
        cos.writeShort(adType);
        cos.write32(adData.length);
        cos.write(adData, 0, adData.length);
    }
}
