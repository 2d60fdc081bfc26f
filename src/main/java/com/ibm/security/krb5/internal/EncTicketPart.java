/*
 * Decodes the encrypted part of a ticket from DER bytes into read-only fields; there is no encoder
 * and no setter. Fields are read in tag order, with transited, renew-till and authorization-data
 * checked or skipped rather than kept. The getters return the stored objects, and the optional
 * starttime and caddr are null when absent.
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
 * Implements the EncTicketPart type of RFC 4120.
 *
 * EncTicketPart ::= [APPLICATION 3] SEQUENCE {
 *     flags [0] TicketFlags, key [1] EncryptionKey, crealm [2] Realm,
 *     cname [3] PrincipalName, transited [4] TransitedEncoding,
 *     authtime [5] KerberosTime, starttime [6] KerberosTime OPTIONAL,
 *     endtime [7] KerberosTime, renew-till [8] KerberosTime OPTIONAL,
 *     caddr [9] HostAddresses OPTIONAL,
 *     authorization-data [10] AuthorizationData OPTIONAL }
 */
public class EncTicketPart {
    private TicketFlags flags;
    private EncryptionKey key;
    private Realm crealm;
    private PrincipalName cname;
    private KerberosTime authtime;
    private KerberosTime starttime;
    private KerberosTime endtime;
    private HostAddresses caddr;

    public EncTicketPart(byte[] data) throws Asn1Exception, RealmException, IOException {
        DerValue encoding = new DerValue(data);
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 3)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The four required leading fields are read in tag order; each call consumes one element
        // of the sequence.
        flags = TicketFlags.parse(der.getData(), (byte) 0, false);
        key = EncryptionKey.parse(der.getData(), (byte) 1, false);
        crealm = Realm.parse(der.getData(), (byte) 2, false);
        cname = PrincipalName.parse(der.getData(), (byte) 3, false);
        // The client name is decoded without a realm; crealm is attached so getClient returns a
        // principal with its realm.
        cname.setRealm(crealm);
        DerValue subDer = der.getData().getDerValue(); // transited, not kept
        if ((subDer.getTag() & 0x1F) != 4) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        authtime = KerberosTime.parse(der.getData(), (byte) 5, false);
        starttime = KerberosTime.parse(der.getData(), (byte) 6, true);
        endtime = KerberosTime.parse(der.getData(), (byte) 7, false);
        // renew-till and caddr are read only while bytes remain; renew-till is parsed just to move
        // past it.
        if (der.getData().available() > 0)
            KerberosTime.parse(der.getData(), (byte) 8, true); // renew-till, not kept
        // No check for leftover bytes follows, so an authorization-data field at tag 10, or
        // anything after it, is left unread and does not fail decoding.
        if (der.getData().available() > 0)
            caddr = HostAddresses.parse(der.getData(), (byte) 9, true);
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public Realm getClientRealm() {
        return crealm;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public KerberosTime getAuthTime() {
        return authtime;
    }

    public KerberosTime getStartTime() {
        return starttime;
    }

    public KerberosTime getEndTime() {
        return endtime;
    }

    public HostAddresses getClientAddresses() {
        return caddr;
    }
}
