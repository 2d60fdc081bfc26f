/*
 * Carries the encrypted part of an AP-REP: client time, microseconds, an optional subkey and an
 * optional sequence number. One constructor takes the values for sending; the others decode the
 * DER form, checking each tag in order. asn1Encode writes the same layout back, leaving out absent
 * optional fields, and the getters return the stored objects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Implements the EncAPRepPart type of RFC 4120.
 *
 * EncAPRepPart ::= [APPLICATION 27] SEQUENCE {
 *     ctime [0] KerberosTime, cusec [1] Microseconds,
 *     subkey [2] EncryptionKey OPTIONAL, seq-number [3] UInt32 OPTIONAL }
 */
public class EncAPRepPart {
    private KerberosTime ctime;
    private int cusec;
    private EncryptionKey subKey;
    private Integer seqNumber;

    public EncAPRepPart(KerberosTime new_ctime, int new_cusec, EncryptionKey new_subKey, Integer new_seqNumber) {
        ctime = new_ctime;
        cusec = new_cusec;
        subKey = new_subKey;
        seqNumber = new_seqNumber;
    }

    public EncAPRepPart(byte[] data) throws Asn1Exception, IOException {
        this(new DerValue(data));
    }

    public EncAPRepPart(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 27)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Each step consumes the next element of the sequence, so these reads must follow the tag
        // order of the fields.
        ctime = KerberosTime.parse(der.getData(), (byte) 0, false);
        DerValue subDer = der.getData().getDerValue();
        if ((subDer.getTag() & 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        cusec = subDer.getData().getBigInteger().intValue();
        // Optional fields are tried only while bytes remain; the subkey is asked for as optional
        // tag 2.
        if (der.getData().available() > 0) {
            subKey = EncryptionKey.parse(der.getData(), (byte) 2, true);
        }
        if (der.getData().available() > 0) {
            subDer = der.getData().getDerValue();
            if ((subDer.getTag() & 0x1F) != 3) {
                throw new Asn1Exception(Krb5.ASN1_BAD_ID);
            }
            // The value is kept as a Java int: an unsigned 4294967295 comes back as -1, matching
            // what asn1Encode writes.
            seqNumber = new Integer(subDer.getData().getBigInteger().intValue());
        }
        // Bytes left after the last known field make the part malformed.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), ctime.asn1Encode());
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(cusec);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        if (subKey != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), subKey.asn1Encode());
        }
        if (seqNumber != null) {
            temp = new DerOutputStream();
            // Masking to a long writes the int as unsigned: -1 becomes 4294967295, encoded as a
            // positive INTEGER rather than a negative one.
            temp.putInteger(BigInteger.valueOf(seqNumber.intValue() & 0xFFFFFFFFL));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), temp);
        }
        temp = new DerOutputStream();
        // The fields are wrapped twice, first in a SEQUENCE and then in application tag 27, the
        // reverse of the checks in the decoding constructor.
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 27), temp);
        return out.toByteArray();
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public int getMicroSeconds() {
        return cusec;
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Integer getSeqNumber() {
        return seqNumber;
    }
}
