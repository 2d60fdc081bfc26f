/*
 * Decodes the encrypted part of an AS reply by handing the DER value to EncKDCRepPart, which also
 * accepts tag 26.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the EncASRepPart type of RFC 4120: [APPLICATION 25] EncKDCRepPart
 */
public class EncASRepPart extends EncKDCRepPart {

    public EncASRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        super(encoding);
    }
}
