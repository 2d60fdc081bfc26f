/*
 * Holds one cache entry in package fields, which CCacheInputStream fills and CCacheOutputStream
 * writes field by field. The public constructor makes an entry from a KDC reply. isValid checks
 * the time window, and toCredentials hands the ticket on as com.ibm.security.krb5.Credentials.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * An entry of a credentials cache: a ticket with its session key, times and flags.
 */
public class Credentials {
    PrincipalName clientName;
    PrincipalName serverName;
    Realm serverRealm;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;    // optional
    KerberosTime endTime;
    KerberosTime renewTill;    // optional
    /**
     * Set when the ticket is encrypted in the session key of secondTicket; the reply constructor
     * sets it whenever a second ticket is given.
     */
    boolean isEncInSKey;
    TicketFlags flags;
    HostAddresses caddr;       // optional
    AuthorizationData authorizationData;   // optional
    Ticket ticket;
    Ticket secondTicket;       // optional

    Credentials(PrincipalName clientName, PrincipalName serverName, EncryptionKey key,
                KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
                KerberosTime renewTill, boolean isEncInSKey, TicketFlags flags,
                HostAddresses caddr, AuthorizationData authorizationData,
                Ticket ticket, Ticket secondTicket) {
        this.clientName = clientName;
        this.serverName = serverName;
        // serverRealm is taken from the server name once, here.
        this.serverRealm = serverName.getRealm();
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.authorizationData = authorizationData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    /**
     * Makes the entry for a decrypted AS or TGS reply; a second ticket means
     * the ticket is encrypted in its session key.
     */
    public Credentials(KDCRep kdcRep, Ticket secondTicket) {
        // Authorization data is not taken from the reply, so such entries are saved with a zero
        // authorization count.
        this(kdcRep.cname, kdcRep.encKDCRepPart.sname, kdcRep.encKDCRepPart.key,
             kdcRep.encKDCRepPart.authtime, kdcRep.encKDCRepPart.starttime,
             kdcRep.encKDCRepPart.endtime, kdcRep.encKDCRepPart.renewTill,
             secondTicket != null, kdcRep.encKDCRepPart.flags,
             kdcRep.encKDCRepPart.caddr, null, kdcRep.ticket, secondTicket);
    }

    // true from the start time (if any) to the end time
    public boolean isValid() {
        long now = System.currentTimeMillis();
        // A missing start time counts as already started, and endTime must be set. Both bounds are
        // inclusive, so a ticket ending exactly now is still valid.
        return (startTime == null || startTime.getTime() <= now) && endTime.getTime() >= now;
    }

    public com.ibm.security.krb5.Credentials toCredentials() {
        // isEncInSKey, the authorization data and the second ticket are not passed on.
        return new com.ibm.security.krb5.Credentials(ticket, clientName, serverName, key, flags,
                authTime, startTime, endTime, renewTill, caddr);
    }
}
