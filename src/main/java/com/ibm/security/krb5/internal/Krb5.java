/*
 * Holds error code constants and the shared steps for encoding and decoding RFC 4120 messages.
 * readMessage checks the outer wrapper and consumes the version and type fields, messageHeader
 * starts the field list of an outgoing message, and writeMessage closes it. Message classes call
 * readMessage first and read their remaining fields from the returned value's data.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Kerberos error codes (RFC 4120 section 7.5.9 and the ASN.1 codes of this code base).
 */
public class Krb5 {

    public static final int KRB_ERR_GENERIC = 60;

    public static final int REALM_NULL = 601;

    public static final int ASN1_BAD_ID = 906;
    public static final int ASN1_BAD_FORMAT = 908;

    private Krb5() {
    }

    /**
     * The SEQUENCE of an RFC 4120 message, [APPLICATION msgType] SEQUENCE, read past its
     * pvno [0] and msg-type [1].
     */
    static DerValue readMessage(DerValue encoding, int msgType) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) msgType)) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(ASN1_BAD_ID);
        }
        // Consumes the pvno and msg-type fields, requiring context tags 0 then 1; the returned
        // value's data is left at the first message-specific field.
        for (int tag = 0; tag < 2; tag++) {
            if ((der.getData().getDerValue().getTag() & 0x1F) != tag) {
                throw new Asn1Exception(ASN1_BAD_ID);
            }
        }
        return der;
    }

    /** The pvno [0] and msg-type [1] that open an RFC 4120 message. */
    static DerOutputStream messageHeader(int msgType) throws IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(5);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp.putInteger(msgType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        return bytes;
    }

    /** The message's fields as [APPLICATION msgType] SEQUENCE. */
    static byte[] writeMessage(int msgType, DerOutputStream fields) throws IOException {
        // The SEQUENCE is built before the application tag is added, because the outer length
        // depends on the inner encoding.
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, fields);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) msgType), temp);
        return out.toByteArray();
    }

    /**
     * The resource key of the message for an error code, null if there is none;
     * the message resource holds no keys for these codes.
     */
    public static String getErrorMessageKey(int code) {
        // Always returns null here, so callers must handle a missing key.
        return null;
    }
}
