/*
 * A privileged action that searches the Subject of the stored AccessControlContext for a
 * KerberosTicket of the given client for the service tgsName, and returns the result from run.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Finds the Subject's ticket of a client for a ticket-granting service.
 */
class TicketByClientAction implements PrivilegedExceptionAction {
    final AccessControlContext context;
    final String client;
    final String tgsName;

    TicketByClientAction (Krb5Credential krb5Credential, AccessControlContext context,
            String client, String tgsName) {
        this.context = context;
        this.client = client;
        this.tgsName = tgsName;
    }

    @Override
    public Object run () {
        // tgsName goes in as the service and client as the client of
        // SubjectCredentials.getCredential, and its result is returned as it is.
        return SubjectCredentials.getCredential(Subject.getSubject(context),
                tgsName, client, KerberosTicket.class);
    }
}
