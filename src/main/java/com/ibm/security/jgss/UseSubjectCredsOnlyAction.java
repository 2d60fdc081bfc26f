/*
 * A privileged action returning the raw useSubjectCredsOnly property string, or null when it is
 * unset, leaving its interpretation to callers.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the JAAS switch that limits credentials to those of the current Subject.
 */
class UseSubjectCredsOnlyAction implements PrivilegedAction {

    UseSubjectCredsOnlyAction() {
    }

    public Object run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
