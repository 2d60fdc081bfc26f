/*
 * Decodes and encodes the Kerberos error message under application tag 30, which holds client and
 * server times, the error code, the names involved, and optional text and data. The decoder reads
 * fields strictly in tag order from the stream left by Krb5.readMessage. It peeks at the next tag
 * to decide whether an optional field is present, and rejects leftover bytes. Parsed principal
 * names get their realm attached, so they carry it afterwards. The encoder writes the same fields
 * in the same order and leaves out null optional fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Implements the KRB-ERROR type of RFC 4120.
 *
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (30),
 *     ctime [2] KerberosTime OPTIONAL, cusec [3] Microseconds OPTIONAL,
 *     stime [4] KerberosTime, susec [5] Microseconds, error-code [6] Int32,
 *     crealm [7] Realm OPTIONAL, cname [8] PrincipalName OPTIONAL,
 *     realm [9] Realm, sname [10] PrincipalName,
 *     e-text [11] KerberosString OPTIONAL, e-data [12] OCTET STRING OPTIONAL }
 */
public class KRBError {
    private KerberosTime cTime;
    /**
     * Boxed so that null can mark an absent cusec field; suSec is a plain int because susec is
     * required.
     */
    private Integer cuSec;
    private KerberosTime sTime;
    private int suSec;
    public int errorCode;
    private Realm crealm;
    private PrincipalName cname;
    public Realm realm;
    public PrincipalName sname;
    public String eText;
    public byte[] eData;

    public KRBError(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public KRBError(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        DerValue der = Krb5.readMessage(encoding, 30);
        DerValue subDer;
        cTime = KerberosTime.parse(der.getData(), (byte) 2, true);
        // 0x1F keeps the tag number: context tag [3] encodes as 0xA3, and 0xA3 & 0x1F is 3.
        if ((der.getData().peekByte() & 0x1F) == 3) {
            subDer = der.getData().getDerValue();
            // intValue keeps only the low 32 bits of the decoded INTEGER.
            cuSec = new Integer(subDer.getData().getBigInteger().intValue());
        }
        sTime = KerberosTime.parse(der.getData(), (byte) 4, false);
        subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 5) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        suSec = subDer.getData().getBigInteger().intValue();
        subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 6) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        errorCode = subDer.getData().getBigInteger().intValue();
        crealm = Realm.parse(der.getData(), (byte) 7, true);
        cname = PrincipalName.parse(der.getData(), (byte) 8, true);
        // crealm is attached only when both names are present; a cname without a crealm is left as
        // parsed.
        if (cname != null && crealm != null) {
            cname.setRealm(crealm);
        }
        realm = Realm.parse(der.getData(), (byte) 9, false);
        sname = PrincipalName.parse(der.getData(), (byte) 10, false);
        sname.setRealm(realm);
        // The available check comes first, so the peek never runs past the end of the fields when
        // e-text and e-data are both absent.
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 11) {
            // Two getDerValue calls: the first takes the explicit [11] wrapper, the second the
            // GeneralString inside it.
            subDer = der.getData().getDerValue().getData().getDerValue();
            if (subDer.getTag() != DerValue.tag_GeneralString) {
                throw new Asn1Exception(Krb5.ASN1_BAD_ID);
            }
            // The string bytes are decoded as UTF-8; encoding goes back through putGeneralString.
            eText = new String(subDer.getDataBytes(), StandardCharsets.UTF_8);
        }
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 12) {
            eData = der.getData().getDerValue().getData().getOctetString();
        }
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = Krb5.messageHeader(30);
        DerOutputStream temp;
        // cTime and cuSec are written independently, so either can appear without the other.
        if (cTime != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), cTime.asn1Encode());
        }
        if (cuSec != null) {
            temp = new DerOutputStream();
            temp.putInteger(cuSec.intValue());
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp);
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), sTime.asn1Encode());
        temp = new DerOutputStream();
        temp.putInteger(suSec);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 5), temp);
        temp = new DerOutputStream();
        temp.putInteger(errorCode);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 6), temp);
        if (crealm != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7), crealm.asn1Encode());
        }
        if (cname != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8), cname.asn1Encode());
        }
        // realm and sname are required fields here and must be non-null.
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 9), realm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 10), sname.asn1Encode());
        if (eText != null) {
            temp = new DerOutputStream();
            temp.putGeneralString(eText);
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 11), temp);
        }
        if (eData != null) {
            temp = new DerOutputStream();
            temp.putOctetString(eData);
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 12), temp);
        }
        return Krb5.writeMessage(30, bytes);
    }
}
