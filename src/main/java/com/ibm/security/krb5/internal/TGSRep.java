/*
 * Parses a TGS reply by passing its DER encoding to KDCRep with application tag 13, which marks
 * the reply kind.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the TGS-REP type of RFC 4120: TGS-REP ::= [APPLICATION 13] KDC-REP
 */
public class TGSRep extends KDCRep {

    public TGSRep(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding, 13);
    }
}
