/*
 * Adds only constructors and an explicit-tag parser to KerberosFlags, which holds the bits and
 * does the encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * APOptions ::= KerberosFlags (bit 1 use-session-key, bit 2 mutual-required).
 */
public class APOptions extends KerberosFlags {

    public APOptions() {
    }

    public APOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }

    /**
     * With optional set and a different tag number next, returns null unread; otherwise the tag
     * must match and the wrapped value is decoded as flags.
     */
    public static APOptions parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new APOptions(der.getData().getDerValue());
    }
}
