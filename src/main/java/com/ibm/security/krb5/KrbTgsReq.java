/*
 * Builds the whole TGS request in the constructor and sends it later. The body is encoded first. A
 * checksum keyed with the TGT session key is taken over that encoding and placed in the
 * authenticator. The AP-REQ carrying that authenticator becomes the padata beside the body. The
 * finished message, nonce included, never changes, so every send repeats it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

/**
 * A TGS-REQ (RFC 4120 section 3.3): the request body and, as PA-TGS-REQ, an AP-REQ over
 * the ticket-granting ticket whose authenticator carries a checksum of the body.
 */
public class KrbTgsReq {

    /**
     * Last-resort etypes: the same three that the checksum selection below maps to a checksum
     * type.
     */
    private static final int[] DEFAULT_ETYPES = {18, 17, 16};

    private TGSReq tgsReq;
    private PrincipalName princName;
    private PrincipalName servName;
    private Ticket secondTicket;
    private boolean useSubkey;
    /**
     * The subkey when one is given, else the TGT session key; it encrypts the authorization data
     * and is left public for other code.
     */
    public EncryptionKey tgsReqKey;

    public KrbTgsReq(KDCOptions options, Credentials tgt, PrincipalName service, KerberosTime from,
                     KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses,
                     AuthorizationData authorizationData, Ticket[] additionalTickets, EncryptionKey subKey)
        throws KrbException, IOException {
        princName = tgt.client;
        servName = service;
        useSubkey = subKey != null;
        tgsReqKey = useSubkey ? subKey : tgt.sessionKey;
        if (additionalTickets != null && additionalTickets.length > 0) {
            secondTicket = additionalTickets[0];
        }
        // A null till is replaced with KerberosTime(0L), so the body is always given one.
        if (till == null) {
            till = new KerberosTime(0L);
        }
        // Etypes come from the caller, then from default_tgs_enctypes in the configuration, then
        // from DEFAULT_ETYPES.
        if (eTypes == null || eTypes.length == 0) {
            eTypes = Config.getInstance().defaultEtype("default_tgs_enctypes");
        }
        if (eTypes == null || eTypes.length == 0) {
            eTypes = DEFAULT_ETYPES;
        }
        // Key usage 5 with a subkey and 4 with the session key, the two RFC 4120 usages for
        // TGS-REQ authorization data.
        EncryptedData encAuthorizationData = authorizationData == null ? null
            : new EncryptedData(tgsReqKey, authorizationData.asn1Encode(), useSubkey ? 5 : 4);
        KDCReqBody body = new KDCReqBody(options, princName, service.getRealm(), service, from, till, rtime,
                                         Nonce.value(), eTypes, addresses, encAuthorizationData, additionalTickets);

        // the body's keyed checksum (RFC 3961/3962, key usage 6) in the authenticator, encrypted in the
        // session key (usage 7)
        int etype = tgt.sessionKey.getEType();
        // The checksum type follows the session key's etype rather than the request key's, since
        // the checksum is keyed with the session key.
        int cksumType = etype == 16 ? Checksum.CKSUMTYPE_HMAC_SHA1_DES3 : etype == 17
            ? Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128 : etype == 18 ? Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256 : -1;
        Checksum checksum = new Checksum(cksumType, body.asn1Encode(12), tgt.sessionKey, 6);
        // Both cusec and ctime come from this one clock reading, so the two fields agree.
        KerberosTime now = new KerberosTime(true);
        Authenticator authenticator = new Authenticator(princName.getRealm(), princName, checksum,
                                                        now.getMicroSeconds(), now, subKey, null, null);
        // The authenticator is sealed with the session key even when a subkey is given; the subkey
        // only travels inside it.
        APReq apReq = new APReq(new APOptions(), tgt.ticket,
                                new EncryptedData(tgt.sessionKey, authenticator.asn1Encode(), 7));
        tgsReq = new TGSReq(new PAData[] {new PAData(1, apReq.asn1Encode())}, body);
    }

    // sent to the KDC of the service's realm
    public Credentials sendAndGetCreds() throws KrbException, IOException {
        // The request goes to the KDC of the service principal's realm, and a KrbTgsRep that is
        // handed this request parses the reply.
        byte[] reply = KdcComm.send(servName.getRealmString(), tgsReq.asn1Encode());
        return new KrbTgsRep(reply, this).getCreds();
    }

    TGSReq getMessage() {
        return tgsReq;
    }

    PrincipalName getPrincName() {
        return princName;
    }

    PrincipalName getServName() {
        return servName;
    }

    boolean usedSubkey() {
        return useSubkey;
    }

    // the additional ticket, if any
    Ticket getTicket() {
        return secondTicket;
    }
}
