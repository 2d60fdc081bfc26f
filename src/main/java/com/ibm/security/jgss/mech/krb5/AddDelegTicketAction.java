/*
 * Passes the Subject and ticket to TicketCredentialAction, with null in place of the context
 * argument, which is not kept.
 */
package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Adds a KerberosTicket to the private credentials of a Subject.
 */
class AddDelegTicketAction extends TicketCredentialAction {

    AddDelegTicketAction (Krb5ContextImpl krb5Context,
            Subject subject, KerberosTicket ticket) {
        super(null, subject, ticket);
    }
}
