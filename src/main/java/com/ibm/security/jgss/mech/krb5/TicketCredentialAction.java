package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Adds a KerberosTicket to the private credentials of a Subject.
 */
class TicketCredentialAction implements PrivilegedAction<Object> {
    final Krb5Credential credential;
    final Subject subject;
    final KerberosTicket ticket;

    TicketCredentialAction (Krb5Credential credential,
            Subject subject, KerberosTicket ticket) {
        this.credential = credential;
        this.subject = subject;
        this.ticket = ticket;
    }

    @Override
    public Object run () {
        // Add a KerberosTicket object to the Object set
        // in this Subject
        synchronized(subject.getPrivateCredentials()) {
            subject.getPrivateCredentials().add(ticket);
        }
        return null;
    }
}
