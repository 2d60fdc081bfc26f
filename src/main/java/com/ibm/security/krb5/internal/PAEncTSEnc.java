/*
 * Builds the DER encoding of an encrypted-timestamp pre-authentication value from a time fixed
 * when the object is made. The constructor sets both fields and asn1Encode only reads them, so an
 * instance gives the same bytes on every call.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the PA-ENC-TS-ENC type of RFC 4120 (encrypted timestamp pre-authentication).
 *
 * PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL }
 */
public class PAEncTSEnc {
    private KerberosTime pATimeStamp;
    private int pAUSec;

    public PAEncTSEnc() {
        // The microseconds come from the same KerberosTime, so both fields describe one instant.
        pATimeStamp = new KerberosTime(true);
        pAUSec = pATimeStamp.getMicroSeconds();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), pATimeStamp.asn1Encode());
        DerOutputStream temp = new DerOutputStream();
        // pausec is written in every encoding, even though the type marks it optional.
        temp.putInteger(pAUSec);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }
}
