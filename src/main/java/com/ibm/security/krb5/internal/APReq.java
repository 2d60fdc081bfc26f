/*
 * Holds an AP-REQ's options, ticket and encrypted authenticator and converts them to and from DER.
 * The authenticator stays encrypted here, so decrypting it is up to the caller. KrbTgsReq builds
 * one over its TGT and places the encoding in its padata.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Implements the AP-REQ type of RFC 4120.
 *
 * AP-REQ ::= [APPLICATION 14] SEQUENCE {
 *     pvno [0] INTEGER (5), msg-type [1] INTEGER (14), ap-options [2] APOptions,
 *     ticket [3] Ticket, authenticator [4] EncryptedData -- Authenticator }
 */
public class APReq {
    private APOptions apOptions;
    private Ticket ticket;
    private EncryptedData authenticator;

    public APReq(APOptions new_apOptions, Ticket new_ticket, EncryptedData new_authenticator) {
        apOptions = new_apOptions;
        ticket = new_ticket;
        authenticator = new_authenticator;
    }

    public APReq(byte[] data) throws Asn1Exception, RealmException, IOException {
        this(new DerValue(data));
    }

    public APReq(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        DerValue der = Krb5.readMessage(encoding, 14);
        // All three fields are required and are read in tag order 2, 3, 4; with optional false,
        // each parse expects its own tag next.
        apOptions = APOptions.parse(der.getData(), (byte) 2, false);
        ticket = Ticket.parse(der.getData(), (byte) 3, false);
        authenticator = EncryptedData.parse(der.getData(), (byte) 4, false);
        // Bytes left after the authenticator are rejected.
        if (der.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    /**
     * Fields are written in the order the decoder reads them, after the shared header for type 14;
     * none may be null.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = Krb5.messageHeader(14);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), apOptions.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), ticket.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), authenticator.asn1Encode());
        return Krb5.writeMessage(14, bytes);
    }

    public APOptions getOptions() {
        return apOptions;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
