/*
 * Decodes and encodes an AP-REP, keeping only the encrypted part; the message framing with pvno
 * and msg-type is left to Krb5's shared helpers, given type 15.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the AP-REP type of RFC 4120.
 *
 * AP-REP ::= [APPLICATION 15] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (15), enc-part [2] EncryptedData }
 */
public class APRep {
    public EncryptedData encPart;

    public APRep(EncryptedData new_encPart) {
        encPart = new_encPart;
    }

    public APRep(byte[] data) throws Asn1Exception, IOException {
        this(new DerValue(data));
    }

    public APRep(DerValue encoding) throws Asn1Exception, IOException {
        // Krb5.readMessage is given the expected type 15 and returns the sequence whose fields
        // follow.
        DerValue der = Krb5.readMessage(encoding, 15);
        encPart = EncryptedData.parse(der.getData(), (byte) 2, false);
        // Any field after enc-part is rejected.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        // The header from Krb5.messageHeader comes first, then enc-part under [2].
        DerOutputStream bytes = Krb5.messageHeader(15);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), encPart.asn1Encode());
        return Krb5.writeMessage(15, bytes);
    }
}
