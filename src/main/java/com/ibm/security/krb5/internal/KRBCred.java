/*
 * Converts a credential-forwarding message between its object form (a ticket array plus an
 * encrypted part) and its DER encoding under application tag 22. Parsing goes through
 * Krb5.readMessage, which checks the outer tags and consumes the version and type fields, then
 * reads the ticket SEQUENCE and the encrypted part in order. Encoding writes the same fields after
 * Krb5.messageHeader and wraps them with Krb5.writeMessage.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements the KRB-CRED type of RFC 4120.
 *
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (22),
 *     tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData -- EncKrbCredPart }
 */
public class KRBCred {
    public Ticket[] tickets;
    public EncryptedData encPart;

    public KRBCred(Ticket[] new_tickets, EncryptedData new_encPart) {
        tickets = new_tickets;
        encPart = new_encPart;
    }

    public KRBCred(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public KRBCred(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        DerValue der = Krb5.readMessage(encoding, 22);
        DerValue subDer = der.getData().getDerValue();
        // Masking with 0x1F keeps the tag number of the identifier octet; field [2] is required
        // here, so any other tag is rejected.
        if ((subDer.getTag() & 0x1F) != 2) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue seq = subDer.getData().getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        Vector v = new Vector();
        // Tickets are read until the inner SEQUENCE's data is used up, so an empty SEQUENCE yields
        // a zero-length array.
        while (seq.getData().available() > 0) {
            v.addElement(new Ticket(seq.getData().getDerValue()));
        }
        tickets = new Ticket[v.size()];
        v.copyInto(tickets);
        encPart = EncryptedData.parse(der.getData(), (byte) 3, false);
        // Any bytes left after enc-part mean an unknown or out-of-order field, which is rejected.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = Krb5.messageHeader(22);
        DerOutputStream seq = new DerOutputStream();
        // tickets must be non-null; an empty array encodes as an empty SEQUENCE.
        for (int i = 0; i < tickets.length; i++) {
            seq.write(tickets[i].asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, seq);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), encPart.asn1Encode());
        return Krb5.writeMessage(22, bytes);
    }
}
