/*
 * Searches the Subject bound to the access control context for a KerberosTicket matching the TGS
 * name and principal. If none is found and use is not limited to Subject credentials, it runs a
 * Krb5 login for the caller and searches the new Subject.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSUtil;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Finds the Subject's ticket of a principal for a ticket-granting service;
 * without one, and when not limited to the Subject's credentials, logs in.
 */
class KerberosTicketAction implements PrivilegedExceptionAction {
    final GSSCaller caller;
    final String principal;
    final String tgsName;
    final AccessControlContext context;

    /**
     * The credential argument is not kept.
     */
    KerberosTicketAction (Krb5Credential krb5Credential, GSSCaller caller,
            String principal, String tgsName, AccessControlContext context) {
        this.caller = caller;
        this.principal = principal;
        this.tgsName = tgsName;
        this.context = context;
    }

    @Override
    public Object run () throws Exception {
        KerberosTicket ticket = SubjectCredentials.getCredential(
                Subject.getSubject(context), tgsName, principal, KerberosTicket.class);
        // The login runs only when the first search returned null. A null result after login is
        // returned as is.
        if (ticket == null && !GSSUtil.useSubjectCredsOnly()) {
            Subject s = GSSUtil.login(caller, GSSUtil.GSS_KRB5_MECH_OID);
            ticket = SubjectCredentials.getCredential(s, tgsName, principal, KerberosTicket.class);
        }
        return ticket;
    }
}
