/*
 * Decodes the encrypted part of an AS or TGS reply into public fields; there is no encoder. Fields
 * are read strictly in tag order from one sequence, and last-req, nonce and key-expiration are
 * only checked or parsed to move past them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the EncKDCRepPart type of RFC 4120, the encrypted part of a KDC reply.
 *
 * EncKDCRepPart ::= SEQUENCE {
 *     key [0] EncryptionKey, last-req [1] LastReq, nonce [2] UInt32,
 *     key-expiration [3] KerberosTime OPTIONAL, flags [4] TicketFlags,
 *     authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL,
 *     endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *     srealm [9] Realm, sname [10] PrincipalName, caddr [11] HostAddresses OPTIONAL, ... }
 */
public class EncKDCRepPart {
    public EncryptionKey key;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public Realm srealm;
    public PrincipalName sname;
    public HostAddresses caddr;

    /**
     * Decodes an EncASRepPart (application tag 25) or EncTGSRepPart (26). As RFC 4120
     * 5.4.2 allows, either tag is taken for either reply, since some KDCs always send one.
     */
    protected EncKDCRepPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 25)
                && encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 26)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Each parse call consumes the next element, so the order of these lines must follow the
        // tag numbers.
        key = EncryptionKey.parse(der.getData(), (byte) 0, false);
        DerValue subDer = der.getData().getDerValue(); // last-req, not kept
        // Only the tag number of last-req is checked and its content is not decoded; the same
        // holds for the nonce below.
        if ((subDer.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        subDer = der.getData().getDerValue(); // nonce, not kept
        if ((subDer.getTag() & 0x1F) != 2) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        KerberosTime.parse(der.getData(), (byte) 3, true); // key-expiration, not kept
        flags = TicketFlags.parse(der.getData(), (byte) 4, false);
        authtime = KerberosTime.parse(der.getData(), (byte) 5, false);
        // starttime and renew-till are optional and stay null when absent; authtime and endtime
        // are required.
        starttime = KerberosTime.parse(der.getData(), (byte) 6, true);
        endtime = KerberosTime.parse(der.getData(), (byte) 7, false);
        renewTill = KerberosTime.parse(der.getData(), (byte) 8, true);
        srealm = Realm.parse(der.getData(), (byte) 9, false);
        sname = PrincipalName.parse(der.getData(), (byte) 10, false);
        // The server name is decoded without a realm, so the decoded srealm is attached to it
        // here.
        sname.setRealm(srealm);
        // caddr is read only when bytes remain; anything after it is left unread, so extension
        // fields after caddr do not fail decoding.
        if (der.getData().available() > 0) {
            caddr = HostAddresses.parse(der.getData(), (byte) 11, true);
        }
    }
}
