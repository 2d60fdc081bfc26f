/*
 * Turns the raw reply to a TGS request into Credentials. The constructor first tries to parse the
 * bytes as a TGSRep; if that fails, it reparses them as a KRBError and throws a KrbException built
 * from the error code and text. On success, it decrypts and parses the encrypted part, sets the
 * server realm, validates the reply against the request, and builds Credentials from the decrypted
 * fields. The reply and the request's ticket are kept so toCredentialsCache can build a cache
 * entry later.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerValue;

import java.io.IOException;

public class KrbTgsRep extends KdcReplyValidator {
    private TGSRep tgsRep;
    private Credentials creds;
    private Ticket ticket;

    /**
     * Either completes with creds set or throws; no object is left half-built.
     */
    KrbTgsRep(byte[] rep, KrbTgsReq tgsReq) throws KrbException, IOException {
        DerValue encoding = new DerValue(rep);

        TGSReq req = tgsReq.getMessage();

        TGSRep tgsRep = null;
        try {
            tgsRep = new TGSRep(encoding);
        } catch (Asn1Exception e1) {
            tgsRep = null;
            KRBError err = new KRBError(encoding);
            String errStr = "";
            if (err.eText != null && err.eText.length() > 0) {
                // A trailing NUL character in the error text is dropped before the text is used in
                // the message.
                if (err.eText.charAt(err.eText.length()-1) == 0)
                    errStr = err.eText.substring(0, err.eText.length()-1);
                else
                    errStr = err.eText;
            }
            String detail = getErrorDetail(err.errorCode, tgsReq);
            StringBuffer temp = new StringBuffer(errStr);
            if (detail != null) {
                temp.append(detail);
            }
            // When there is neither error text nor detail, the exception carries only the code.
            if ("".equals(temp.toString())) {
                throw new KrbException(err.errorCode);
            } else {
                throw new KrbException(err.errorCode, temp.toString(), true);
            }
        }

        // key usage 9 when a subkey was used, 8 otherwise
        byte[] plain = tgsRep.encPart.decrypt(tgsReq.tgsReqKey,
            tgsReq.usedSubkey() ? 9 : 8);
        plain = tgsRep.encPart.reset(plain, true);
        DerValue der = new DerValue(plain);
        EncTGSRepPart enc_part;
        enc_part = new EncTGSRepPart(der);

        // the server principal takes the realm of the ticket
        tgsRep.ticket.getServer().setRealm(tgsRep.ticket.getRealm());
        // The decrypted part is attached before validate, so the validator sees it together with
        // the ticket.
        tgsRep.encKDCRepPart = enc_part;
        validate(req, tgsRep);

        // The client principal comes from the request body, while key, flags, times and addresses
        // come from the decrypted reply.
        creds = new Credentials(tgsRep.ticket, req.getRequestBody().getClient(),
                                tgsRep.ticket.getServer(),
                                enc_part.key,
                                enc_part.flags,
                                enc_part.authtime,
                                enc_part.starttime,
                                enc_part.endtime,
                                enc_part.renewTill,
                                enc_part.caddr);
        this.tgsRep = tgsRep;
        // The stored ticket is the one the request carried, not the ticket in the reply.
        this.ticket = tgsReq.getTicket();
    }

    /**
     * Return the credentials object.
     * @see Credentials
     */
    public Credentials getCreds() {
        return creds;
    }

    /**
     * Converts the response to a credentials cache entry.
     */
    com.ibm.security.krb5.internal.ccache.Credentials toCredentialsCache() {
         // Pairs the kept reply with the request's ticket; it relies on the constructor having
         // finished.
         return new com.ibm.security.krb5.internal.ccache.Credentials(tgsRep, ticket);
    }

    /**
     * Gives ":" plus the client name for code 6, ":" plus the service name for code 7, and null
     * for any other code, which adds nothing to the message.
     */
    private String getErrorDetail(int error, KrbTgsReq tgsReq) {
        String detail=null;
        if (error==6) {
            detail = new StringBuffer(":").append(tgsReq.getPrincName()).toString();
        } else if (error==7) {
            detail = new StringBuffer(":").append(tgsReq.getServName()).toString();
        }
        return detail;
    }
}
