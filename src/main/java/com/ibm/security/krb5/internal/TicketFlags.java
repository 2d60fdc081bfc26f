/*
 * Holds ticket flags as a KerberosFlags bit list, made from booleans or from DER. It also compares
 * the forwardable, proxiable and renewable flags with login options.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TicketFlags ::= KerberosFlags (RFC 4120 section 5.3).
 */
public class TicketFlags extends KerberosFlags {

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }

    public static TicketFlags parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {
        // An absent optional field returns null without reading anything; a present element with
        // the wrong tag number fails.
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new TicketFlags(der.getData().getDerValue());
    }

    /**
     * Whether the ticket is forwardable (1), proxiable (3) and renewable (8) as the options ask.
     */
    public boolean match(LoginOptions options) {
        // Each flag must be equal, not just set. For example, a renewable ticket does not match
        // options that leave renewable off.
        return get(1) == options.get(1) && get(3) == options.get(3) && get(8) == options.get(8);
    }
}
