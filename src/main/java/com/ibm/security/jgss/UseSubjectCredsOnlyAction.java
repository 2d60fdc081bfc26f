package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the switch that limits credentials to those of the current Subject.
 */
class UseSubjectCredsOnlyAction implements PrivilegedAction {

    UseSubjectCredsOnlyAction() {
    }

    public Object run() {
        return System.getProperty("com.ibm.security.jgss.useSubjectCredsOnly");
    }
}
