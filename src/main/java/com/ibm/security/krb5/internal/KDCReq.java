/*
 * Holds the message type, optional pre-authentication data and request body of a KDC request and
 * encodes them for sending; there is no decoder. asn1Encode writes pvno, msg-type, padata and
 * req-body under context tags 1 to 4, then wraps them in a SEQUENCE and in an application tag
 * equal to the message type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the KDC-REQ type of RFC 4120, the base of AS-REQ and TGS-REQ.
 *
 * KDC-REQ ::= SEQUENCE {
 *     pvno [1] INTEGER (5), msg-type [2] INTEGER (10 | 12),
 *     padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY }
 */
public class KDCReq {
    private int msgType;
    private PAData[] pAData;
    private KDCReqBody reqBody;

    protected KDCReq(PAData[] new_pAData, KDCReqBody new_reqBody, int new_msgType) {
        msgType = new_msgType;
        pAData = new_pAData;
        reqBody = new_reqBody;
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        // pvno is always 5, whatever the constructor was given.
        temp.putInteger(5);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.putInteger(msgType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), temp);
        // A null or empty padata array leaves the optional field out entirely rather than writing
        // an empty SEQUENCE.
        if (pAData != null && pAData.length > 0) {
            DerOutputStream padata = new DerOutputStream();
            for (int i = 0; i < pAData.length; i++) {
                padata.write(pAData[i].asn1Encode());
            }
            temp = new DerOutputStream();
            temp.write(DerValue.tag_Sequence, padata);
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp);
        }
        // The body encoder is given msgType as well.
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), reqBody.asn1Encode(msgType));
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream out = new DerOutputStream();
        // The message type doubles as the application tag: 10 gives [APPLICATION 10] for an AS-REQ
        // and 12 gives [APPLICATION 12] for a TGS-REQ.
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) msgType), temp);
        return out.toByteArray();
    }

    public KDCReqBody getRequestBody() {
        return reqBody;
    }
}
