/*
 * Decodes and encodes a Kerberos ticket. Decoding removes the APPLICATION 1 wrapper and the
 * SEQUENCE, then reads the fields in order from the sequence content, each parse continuing where
 * the last one stopped. Encoding rebuilds the same layout, and parse pulls a ticket out from under
 * an enclosing explicit context tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the Ticket type of RFC 4120.
 *
 * Ticket ::= [APPLICATION 1] SEQUENCE {
 *     tkt-vno [0] INTEGER (5), realm [1] Realm,
 *     sname [2] PrincipalName, enc-part [3] EncryptedData }
 */
public class Ticket {
    private Realm realm;
    private PrincipalName sname;
    public EncryptedData encPart;

    public Ticket(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public Ticket(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        // Only a constructed APPLICATION 1 tag starts a ticket; anything else is rejected before
        // more is read.
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue subDer = der.getData().getDerValue();
        // The low five bits of a tag hold the context number. The first element must be [0],
        // tkt-vno, and reading it moves the stream on to the realm.
        if ((subDer.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        realm = Realm.parse(der.getData(), (byte) 1, false);
        sname = PrincipalName.parse(der.getData(), (byte) 2, false);
        // The server name gets the ticket's realm, so getServer returns a name with its realm set.
        sname.setRealm(realm);
        encPart = EncryptedData.parse(der.getData(), (byte) 3, false);
        // Bytes left after enc-part mean the sequence holds more than the four fields, which is
        // refused.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        // The version is always written as 5, whatever the decoded ticket held.
        temp.putInteger(5);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), realm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), sname.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), encPart.asn1Encode());
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream ticket = new DerOutputStream();
        ticket.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1), temp);
        return ticket.toByteArray();
    }

    public static Ticket parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, RealmException, IOException {
        // When optional is set and a different tag comes next, nothing is consumed and null is
        // returned. For example, with explicitTag 3 and a [4] element next, the caller can still
        // read [4].
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The explicit tag only wraps the ticket, so the element inside it, with its APPLICATION 1
        // tag, goes to the constructor.
        return new Ticket(der.getData().getDerValue());
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }
}
