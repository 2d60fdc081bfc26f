/*
 * Makes a TGS request from pre-authentication data and a body, marked with application tag 12
 * through KDCReq.
 */
package com.ibm.security.krb5.internal;

/**
 * Implements the TGS-REQ type of RFC 4120: TGS-REQ ::= [APPLICATION 12] KDC-REQ
 */
public class TGSReq extends KDCReq {

    public TGSReq(PAData[] new_pAData, KDCReqBody new_reqBody) {
        super(new_pAData, new_reqBody, 12);
    }
}
