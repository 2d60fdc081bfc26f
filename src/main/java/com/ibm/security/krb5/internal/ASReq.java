/*
 * Builds an AS-REQ by giving KDCReq the padata, body and application tag 10.
 */
package com.ibm.security.krb5.internal;

/**
 * Implements the AS-REQ type of RFC 4120: AS-REQ ::= [APPLICATION 10] KDC-REQ
 */
public class ASReq extends KDCReq {

    public ASReq(PAData[] new_pAData, KDCReqBody new_reqBody) {
        super(new_pAData, new_reqBody, 10);
    }
}
