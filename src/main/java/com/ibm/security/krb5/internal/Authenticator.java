/*
 * Holds an authenticator's fields and converts them to and from the DER form in the class comment,
 * writing the version as 5 on output. Decoding reads the fields strictly in tag order, tries the
 * optional ones only while bytes remain, and rejects anything left over. Encoding leaves out every
 * optional field that is null. KrbTgsReq builds one with a checksum and no sequence number or
 * authorization data.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Implements the Authenticator type of RFC 4120.
 *
 * Authenticator ::= [APPLICATION 2] SEQUENCE {
 *     authenticator-vno [0] INTEGER (5), crealm [1] Realm, cname [2] PrincipalName,
 *     cksum [3] Checksum OPTIONAL, cusec [4] Microseconds, ctime [5] KerberosTime,
 *     subkey [6] EncryptionKey OPTIONAL, seq-number [7] UInt32 OPTIONAL,
 *     authorization-data [8] AuthorizationData OPTIONAL }
 */
public class Authenticator {
    private Realm crealm;
    private PrincipalName cname;
    private Checksum cksum;
    private int cusec;
    private KerberosTime ctime;
    private EncryptionKey subKey;
    /**
     * Null when seq-number is absent; held as a signed int whose bits encode the unsigned UInt32.
     */
    private Integer seqNumber;
    private AuthorizationData authorizationData;

    public Authenticator(Realm new_crealm, PrincipalName new_cname, Checksum new_cksum,
                         int new_cusec, KerberosTime new_ctime, EncryptionKey new_subKey,
                         Integer new_seqNumber, AuthorizationData new_authorizationData) {
        crealm = new_crealm;
        cname = new_cname;
        cksum = new_cksum;
        cusec = new_cusec;
        ctime = new_ctime;
        subKey = new_subKey;
        seqNumber = new_seqNumber;
        authorizationData = new_authorizationData;
    }

    public Authenticator(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public Authenticator(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 2)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Only the tag number of authenticator-vno is checked; its value is not read.
        DerValue subDer = der.getData().getDerValue(); // authenticator-vno
        if ((subDer.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        crealm = Realm.parse(der.getData(), (byte) 1, false);
        cname = PrincipalName.parse(der.getData(), (byte) 2, false);
        // The decoded PrincipalName has no realm of its own, so it takes crealm; setRealm also
        // clears realmDeduced.
        cname.setRealm(crealm);
        cksum = Checksum.parse(der.getData(), (byte) 3, true);
        subDer = der.getData().getDerValue();
        // cusec is required and must come right after the optional checksum.
        if ((subDer.getTag() & 0x1F) != 4) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        cusec = subDer.getData().getBigInteger().intValue();
        ctime = KerberosTime.parse(der.getData(), (byte) 5, false);
        if (der.getData().available() > 0) {
            // Returns null when the next field is not [6], leaving it for the seq-number check.
            subKey = EncryptionKey.parse(der.getData(), (byte) 6, true);
        }
        // seq-number is taken only when tag [7] is next, so a [8] directly after ctime or subkey
        // falls through to authorization-data.
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 7) {
            subDer = der.getData().getDerValue();
            // intValue keeps the low 32 bits, so seq-number 4294967295 is stored as -1.
            seqNumber = new Integer(subDer.getData().getBigInteger().intValue());
        }
        if (der.getData().available() > 0) {
            // With optional false, whatever remains is read as [8].
            authorizationData = AuthorizationData.parse(der.getData(), (byte) 8, false);
        }
        // Trailing bytes after authorization-data are rejected.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), crealm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), cname.asn1Encode());
        // Optional fields are written only when non-null, in the same tag order the decoder
        // expects.
        if (cksum != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), cksum.asn1Encode());
        }
        temp = new DerOutputStream();
        temp.putInteger(cusec);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 5), ctime.asn1Encode());
        if (subKey != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 6), subKey.asn1Encode());
        }
        if (seqNumber != null) {
            temp = new DerOutputStream();
            // Masking with 0xFFFFFFFFL undoes the signed storage: -1 is written as 4294967295, so
            // values round-trip through the decoder.
            temp.putInteger(BigInteger.valueOf(seqNumber.intValue() & 0xFFFFFFFFL));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7), temp);
        }
        if (authorizationData != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8), authorizationData.asn1Encode());
        }
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream out = new DerOutputStream();
        // The sequence is wrapped in application tag 2, matching the first check of the decoder.
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 2), temp);
        return out.toByteArray();
    }

    public Realm getRealm() {
        return crealm;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    public int getMicroSeconds() {
        return cusec;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }

    public AuthorizationData getAuthzData() {
        return authorizationData;
    }
}
