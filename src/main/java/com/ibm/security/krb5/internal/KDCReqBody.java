/*
 * Holds the fields of a Kerberos KDC request body and serializes them to DER, so a request message
 * can embed the result. The constructor stores every argument as given, without checks. asn1Encode
 * then writes each present field under its explicit context tag, in tag order 0 through 11, and
 * wraps the whole in a SEQUENCE. The message type passed to asn1Encode decides whether the client
 * name is written, so one body object can be encoded for either request kind. The getters return
 * the stored references, for callers that inspect the request after building it.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Implements the KDC-REQ-BODY type of RFC 4120.
 *
 * KDC-REQ-BODY ::= SEQUENCE {
 *     kdc-options [0] KDCOptions, cname [1] PrincipalName OPTIONAL -- AS-REQ only --,
 *     realm [2] Realm, sname [3] PrincipalName OPTIONAL, from [4] KerberosTime OPTIONAL,
 *     till [5] KerberosTime, rtime [6] KerberosTime OPTIONAL, nonce [7] UInt32,
 *     etype [8] SEQUENCE OF Int32, addresses [9] HostAddresses OPTIONAL,
 *     enc-authorization-data [10] EncryptedData OPTIONAL,
 *     additional-tickets [11] SEQUENCE OF Ticket OPTIONAL }
 *
 * The client name is kept for a TGS request as well, but encoded only in an AS request.
 */
public class KDCReqBody {
    /**
     * asn1Encode writes kdcOptions, realm and till unconditionally, so they must be non-null
     * before encoding; the other object fields may be null and are then left out.
     */
    private KDCOptions kdcOptions;
    private PrincipalName cname;
    private Realm realm;
    private PrincipalName sname;
    private KerberosTime from;
    private KerberosTime till;
    private KerberosTime rtime;
    /**
     * Kept as a signed int but encoded as an unsigned 32-bit value; see the masking in asn1Encode.
     */
    private int nonce;
    /**
     * A null array is encoded like an empty one, as an empty SEQUENCE under tag [8].
     */
    private int[] eType;
    private HostAddresses addresses;
    private EncryptedData encAuthorizationData;
    /**
     * A null array and a zero-length array both leave tag [11] out.
     */
    private Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions new_kdcOptions, PrincipalName new_cname, Realm new_realm,
                      PrincipalName new_sname, KerberosTime new_from, KerberosTime new_till,
                      KerberosTime new_rtime, int new_nonce, int[] new_eType,
                      HostAddresses new_addresses, EncryptedData new_encAuthorizationData,
                      Ticket[] new_additionalTickets) {
        kdcOptions = new_kdcOptions;
        cname = new_cname;
        realm = new_realm;
        sname = new_sname;
        from = new_from;
        till = new_till;
        rtime = new_rtime;
        nonce = new_nonce;
        eType = new_eType;
        addresses = new_addresses;
        encAuthorizationData = new_encAuthorizationData;
        additionalTickets = new_additionalTickets;
    }

    /**
     * Encodes the body of a request of the given message type (10 AS-REQ, 12 TGS-REQ).
     */
    public byte[] asn1Encode(int msgType) throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), kdcOptions.asn1Encode());
        // cname is dropped for any msgType other than 10, even when it is set; for example,
        // encoding with 12 leaves tag [1] out, while getClient still returns the name.
        if (msgType == 10 && cname != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), cname.asn1Encode());
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), realm.asn1Encode());
        if (sname != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), sname.asn1Encode());
        }
        if (from != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), from.asn1Encode());
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 5), till.asn1Encode());
        if (rtime != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 6), rtime.asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        // Masking with 0xFFFFFFFFL widens the nonce to its unsigned value, so a negative int is
        // not encoded as a negative INTEGER; for example, -1 becomes 4294967295.
        temp.putInteger(BigInteger.valueOf(nonce & 0xFFFFFFFFL));
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7), temp);
        DerOutputStream etypes = new DerOutputStream();
        // The null check sits in the loop condition, so a null eType runs zero iterations and
        // still produces tag [8] with an empty SEQUENCE.
        for (int i = 0; eType != null && i < eType.length; i++) {
            etypes.putInteger(eType[i]);
        }
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, etypes);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8), temp);
        if (addresses != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 9), addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 10), encAuthorizationData.asn1Encode());
        }
        // Each ticket contributes its own complete encoding, and the encodings are concatenated in
        // array order inside one SEQUENCE.
        if (additionalTickets != null && additionalTickets.length > 0) {
            DerOutputStream tickets = new DerOutputStream();
            for (int i = 0; i < additionalTickets.length; i++) {
                tickets.write(additionalTickets[i].asn1Encode());
            }
            temp = new DerOutputStream();
            temp.write(DerValue.tag_Sequence, tickets);
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 11), temp);
        }
        // The outer SEQUENCE is added only after all fields are written, because its length prefix
        // depends on their total size.
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public KDCOptions getOptions() {
        return kdcOptions;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public KerberosTime getStartTime() {
        return from;
    }

    public KerberosTime getEndTime() {
        return till;
    }

    public KerberosTime getRenewableTillTime() {
        return rtime;
    }

    public HostAddresses getAddresses() {
        return addresses;
    }
}
