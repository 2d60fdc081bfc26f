/*
 * Returns the java.io.tmpdir system property as a PrivilegedAction, so it can be read inside
 * doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the directory of the default cache: the temporary directory.
 */
class CacheDirectoryAction implements PrivilegedAction {

    CacheDirectoryAction() {
    }

    public Object run() {
        return System.getProperty("java.io.tmpdir");
    }
}
