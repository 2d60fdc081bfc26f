package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the directory of the default cache when no other is set: the user's home.
 */
class DefaultDirectoryAction implements PrivilegedAction {

    DefaultDirectoryAction() {
    }

    public Object run() {
        return System.getProperty("user.home");
    }
}
