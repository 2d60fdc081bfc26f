/*
 * Holds the details of one forwarded credential (its session key, optional client and server
 * names, flags, times and addresses) and converts it to and from a DER SEQUENCE. Only the key is
 * required; every other field is null when absent. The decoder reads the fields in tag order, and
 * each optional reader skips a field whose tag does not match. The encoder writes the non-null
 * fields in that same order, so decoding and re-encoding keeps the field layout.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the KrbCredInfo type of RFC 4120.
 *
 * KrbCredInfo ::= SEQUENCE {
 *     key [0] EncryptionKey, prealm [1] Realm OPTIONAL, pname [2] PrincipalName OPTIONAL,
 *     flags [3] TicketFlags OPTIONAL, authtime [4] KerberosTime OPTIONAL,
 *     starttime [5] KerberosTime OPTIONAL, endtime [6] KerberosTime OPTIONAL,
 *     renew-till [7] KerberosTime OPTIONAL, srealm [8] Realm OPTIONAL,
 *     sname [9] PrincipalName OPTIONAL, caddr [10] HostAddresses OPTIONAL }
 */
public class KrbCredInfo {
    /**
     * All fields are public, and callers read and write them directly; asn1Encode requires key to
     * be non-null.
     */
    public EncryptionKey key;
    public Realm prealm;
    public PrincipalName pname;
    public TicketFlags flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public Realm srealm;
    public PrincipalName sname;
    public HostAddresses caddr;

    public KrbCredInfo(EncryptionKey new_key, Realm new_prealm, PrincipalName new_pname,
                       TicketFlags new_flags, KerberosTime new_authtime, KerberosTime new_starttime,
                       KerberosTime new_endtime, KerberosTime new_renewTill, Realm new_srealm,
                       PrincipalName new_sname, HostAddresses new_caddr) {
        key = new_key;
        prealm = new_prealm;
        pname = new_pname;
        flags = new_flags;
        authtime = new_authtime;
        starttime = new_starttime;
        endtime = new_endtime;
        renewTill = new_renewTill;
        srealm = new_srealm;
        sname = new_sname;
        caddr = new_caddr;
    }

    /**
     * Fields must come in ascending tag order. For example, if [5] comes right after the key,
     * readers 1 to 4 skip and [5] is taken; a later [3] then matches no remaining reader and fails
     * the final check.
     */
    public KrbCredInfo(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        key = EncryptionKey.parse(encoding.getData(), (byte) 0, false);
        // Checking available before each optional reader keeps it from peeking past the end when
        // the SEQUENCE stops early; for example, a SEQUENCE holding only the key skips all ten
        // readers.
        if (encoding.getData().available() > 0)
            prealm = Realm.parse(encoding.getData(), (byte) 1, true);
        if (encoding.getData().available() > 0)
            pname = PrincipalName.parse(encoding.getData(), (byte) 2, true);
        if (encoding.getData().available() > 0)
            flags = TicketFlags.parse(encoding.getData(), (byte) 3, true);
        if (encoding.getData().available() > 0)
            authtime = KerberosTime.parse(encoding.getData(), (byte) 4, true);
        if (encoding.getData().available() > 0)
            starttime = KerberosTime.parse(encoding.getData(), (byte) 5, true);
        if (encoding.getData().available() > 0)
            endtime = KerberosTime.parse(encoding.getData(), (byte) 6, true);
        if (encoding.getData().available() > 0)
            renewTill = KerberosTime.parse(encoding.getData(), (byte) 7, true);
        if (encoding.getData().available() > 0)
            srealm = Realm.parse(encoding.getData(), (byte) 8, true);
        if (encoding.getData().available() > 0)
            sname = PrincipalName.parse(encoding.getData(), (byte) 9, true);
        if (encoding.getData().available() > 0)
            caddr = HostAddresses.parse(encoding.getData(), (byte) 10, true);
        // Leftover bytes mean an unknown tag or a field out of order, which is rejected.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), key.asn1Encode());
        if (prealm != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), prealm.asn1Encode());
        if (pname != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), pname.asn1Encode());
        if (flags != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), flags.asn1Encode());
        if (authtime != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), authtime.asn1Encode());
        if (starttime != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 5), starttime.asn1Encode());
        if (endtime != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 6), endtime.asn1Encode());
        if (renewTill != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7), renewTill.asn1Encode());
        if (srealm != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8), srealm.asn1Encode());
        if (sname != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 9), sname.asn1Encode());
        if (caddr != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 10), caddr.asn1Encode());
        // Wrapping happens after all fields are written, because the SEQUENCE length covers them
        // all.
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }
}
