/*
 * Decodes a KDC reply into the client name, the ticket and the still-encrypted part;
 * Krb5.readMessage is handed the expected message type and yields the inner sequence. Nothing here
 * sets encKDCRepPart, so it stays null after decoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the KDC-REP type of RFC 4120, the base of AS-REP and TGS-REP.
 *
 * KDC-REP ::= SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (11 | 13),
 *     padata [2] SEQUENCE OF PA-DATA OPTIONAL, crealm [3] Realm,
 *     cname [4] PrincipalName, ticket [5] Ticket, enc-part [6] EncryptedData }
 */
public class KDCRep {
    public PrincipalName cname;
    public Ticket ticket;
    public EncryptedData encPart;
    public EncKDCRepPart encKDCRepPart; // set once enc-part is decrypted

    /**
     * Decodes a reply of the given message type (11 AS-REP, 13 TGS-REP); anything
     * else, a KRB-ERROR included, is an Asn1Exception.
     */
    protected KDCRep(DerValue encoding, int msgType) throws Asn1Exception, RealmException, IOException {
        DerValue der = Krb5.readMessage(encoding, msgType);
        // padata is skipped when the next tag number is 2; otherwise the next field must be
        // crealm.
        if ((der.getData().peekByte() & 0x1F) == 2) {
            der.getData().getDerValue(); // padata, not kept
        }
        Realm crealm = Realm.parse(der.getData(), (byte) 3, false);
        cname = PrincipalName.parse(der.getData(), (byte) 4, false);
        // crealm is attached to cname because the principal name is decoded without one.
        cname.setRealm(crealm);
        ticket = Ticket.parse(der.getData(), (byte) 5, false);
        encPart = EncryptedData.parse(der.getData(), (byte) 6, false);
        // Bytes after enc-part make the reply malformed.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }
}
