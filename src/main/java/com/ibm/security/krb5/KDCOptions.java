package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDCOptions ::= KerberosFlags (RFC 4120 section 5.4.1).
 */
public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
    }

    public KDCOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }

    public static KDCOptions parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new KDCOptions(der.getData().getDerValue());
    }
}
