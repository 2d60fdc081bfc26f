/*
 * Returns the user.name system property as a PrivilegedAction, for reading inside doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the suffix of the default cache file name: the user name.
 */
class CacheFileSuffixAction implements PrivilegedAction {

    CacheFileSuffixAction() {
    }

    public Object run() {
        return System.getProperty("user.name");
    }
}
