/*
 * Hands the access control context to SubjectContextAction, with null in place of the Krb5
 * context, which is not kept.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;

/**
 * Retrieves the Subject associated with an AccessControlContext.
 */
class DelegSubjectAction extends SubjectContextAction {

    DelegSubjectAction (Krb5ContextImpl krb5Context, AccessControlContext context) {
        super(null, context);
    }
}
