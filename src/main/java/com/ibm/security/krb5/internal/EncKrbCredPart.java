/*
 * Holds the ticket-info list and the optional nonce, timestamp, microseconds and addresses of a
 * KRB-CRED's encrypted part, either built from values for sending or decoded from DER. Decoding
 * checks application tag 29 and the sequence, reads every KrbCredInfo, then tries each optional
 * field in tag order while bytes remain, and rejects leftovers. asn1Encode writes the same layout,
 * omitting every optional field that is null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * Implements the EncKrbCredPart type of RFC 4120.
 *
 * EncKrbCredPart ::= [APPLICATION 29] SEQUENCE {
 *     ticket-info [0] SEQUENCE OF KrbCredInfo, nonce [1] UInt32 OPTIONAL,
 *     timestamp [2] KerberosTime OPTIONAL, usec [3] Microseconds OPTIONAL,
 *     s-address [4] HostAddress OPTIONAL, r-address [5] HostAddress OPTIONAL }
 */
public class EncKrbCredPart {
    public KrbCredInfo[] ticketInfo;
    private Integer nonce;
    private KerberosTime timeStamp;
    private Integer usec;
    private HostAddress sAddress;
    private HostAddress rAddress;

    /**
     * The recipient's address r-address is a single HostAddress: the first of rAddr is sent.
     */
    public EncKrbCredPart(KrbCredInfo[] new_ticketInfo, KerberosTime new_timeStamp, Integer new_usec,
                          Integer new_nonce, HostAddress new_sAddress, HostAddresses new_rAddress) {
        ticketInfo = new_ticketInfo;
        timeStamp = new_timeStamp;
        usec = new_usec;
        nonce = new_nonce;
        sAddress = new_sAddress;
        // A null or empty address set leaves rAddress null, so r-address is omitted when encoding.
        if (new_rAddress != null && new_rAddress.getAddresses().length > 0) {
            rAddress = new_rAddress.getAddresses()[0];
        }
    }

    public EncKrbCredPart(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public EncKrbCredPart(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 29)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // ticket-info is context tag 0 wrapping a SEQUENCE; each element inside is one
        // KrbCredInfo, decoded until the sequence is used up, so an empty sequence gives an empty
        // array.
        DerValue seq = subDer.getData().getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        Vector v = new Vector();
        while (seq.getData().available() > 0) {
            v.addElement(new KrbCredInfo(seq.getData().getDerValue()));
        }
        ticketInfo = new KrbCredInfo[v.size()];
        v.copyInto(ticketInfo);
        // The nonce is taken only when the next tag number is 1; otherwise it stays null and the
        // same byte is tried as tag 2. Its content is read through the context wrapper as an
        // integer and kept as an int, so an unsigned 4294967295 becomes -1.
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 1) {
            nonce = new Integer(der.getData().getDerValue().getData().getBigInteger().intValue());
        }
        if (der.getData().available() > 0)
            timeStamp = KerberosTime.parse(der.getData(), (byte) 2, true);
        // usec is read the same way as the nonce, by peeking for tag number 3.
        if (der.getData().available() > 0 && (der.getData().peekByte() & 0x1F) == 3) {
            usec = new Integer(der.getData().getDerValue().getData().getBigInteger().intValue());
        }
        if (der.getData().available() > 0)
            sAddress = HostAddress.parse(der.getData(), (byte) 4, true);
        if (der.getData().available() > 0)
            rAddress = HostAddress.parse(der.getData(), (byte) 5, true);
        // Anything still left after r-address matches no known field, so decoding fails.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream seq = new DerOutputStream();
        // ticketInfo must be set; an empty array still writes an empty SEQUENCE under tag 0, since
        // ticket-info is not optional.
        for (int i = 0; i < ticketInfo.length; i++) {
            seq.write(ticketInfo[i].asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, seq);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        if (nonce != null) {
            temp = new DerOutputStream();
            // As with the nonce in the decoder, masking writes the int as unsigned: -1 becomes
            // 4294967295.
            temp.putInteger(BigInteger.valueOf(nonce.intValue() & 0xFFFFFFFFL));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        }
        if (timeStamp != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), timeStamp.asn1Encode());
        if (usec != null) {
            temp = new DerOutputStream();
            // usec is written as a signed int, with no masking.
            temp.putInteger(usec.intValue());
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp);
        }
        if (sAddress != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), sAddress.asn1Encode());
        if (rAddress != null)
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 5), rAddress.asn1Encode());
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 29), temp);
        return out.toByteArray();
    }
}
