/*
 * Decodes an AS-REP by passing the encoding and application tag 11 to KDCRep, adding nothing else.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the AS-REP type of RFC 4120: AS-REP ::= [APPLICATION 11] KDC-REP
 */
public class ASRep extends KDCRep {

    public ASRep(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding, 11);
    }
}
