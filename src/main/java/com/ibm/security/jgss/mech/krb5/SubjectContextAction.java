package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Retrieves the Subject associated with an AccessControlContext.
 */
class SubjectContextAction implements PrivilegedAction {
    final Krb5Credential krb5Context;
    final AccessControlContext context;

    SubjectContextAction (Krb5Credential krb5Context, AccessControlContext context) {
        this.krb5Context = krb5Context;
        this.context = context;
    }

    @Override
    public Object run () {
        // Retrieve the Subject
        return Subject.getSubject(context);
    }
}
