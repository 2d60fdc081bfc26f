/*
 * A privileged action returning the raw useAllCreds property string, or null when it is unset;
 * callers interpret the value.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the switch that lets credential acquisition use all credentials.
 */
class UseAllCredsAction implements PrivilegedAction {

    UseAllCredsAction() {
    }

    public Object run() {
        return System.getProperty("com.ibm.security.jgss.useAllCreds");
    }
}
