/*
 * Decodes the encrypted part of a TGS reply through EncKDCRepPart, which accepts application tag
 * 26 and also 25.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the EncTGSRepPart type of RFC 4120: [APPLICATION 26] EncKDCRepPart
 */
public class EncTGSRepPart extends EncKDCRepPart {

    public EncTGSRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding);
    }
}
