/*
 * Searches the Subject bound to the given access control context for a KerberosTicket, matched by
 * the peer's name and the context's source name.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.PrincipalName;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Finds the Subject's ticket from the context's source to a peer.
 */
class FindTicketAction implements PrivilegedExceptionAction {
    final Krb5ContextImpl krb5Context;
    final PrincipalName peer;
    final AccessControlContext context;

    FindTicketAction (Krb5ContextImpl krb5Context, PrincipalName peer,
            AccessControlContext context) {
        this.krb5Context = krb5Context;
        this.peer = peer;
        this.context = context;
    }

    @Override
    public Object run () throws Exception {
        // When the context has no source name, null is passed in place of the client name.
        Krb5NameElement client = Krb5ContextImpl.getSourceName(krb5Context);
        // Subject.getSubject returns null when no Subject is bound to the access control context.
        return SubjectCredentials.getCredential(Subject.getSubject(context),
                peer.toString(), client == null ? null : client.toString(),
                KerberosTicket.class);
    }
}
