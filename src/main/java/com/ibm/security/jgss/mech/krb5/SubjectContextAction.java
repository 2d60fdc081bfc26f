/*
 * Privileged action that returns the Subject bound to the AccessControlContext given at
 * construction, as found by Subject.getSubject. The result is null when no Subject is associated
 * with that context.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Retrieves the Subject associated with an AccessControlContext.
 */
class SubjectContextAction implements PrivilegedAction {
    final Krb5Credential credential;
    final AccessControlContext context;

    SubjectContextAction (Krb5Credential credential, AccessControlContext context) {
        this.credential = credential;
        this.context = context;
    }

    @Override
    public Object run () {
        // Retrieve the Subject
        return Subject.getSubject(context);
    }
}
