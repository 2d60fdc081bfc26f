/*
 * Returns the system property com.ibm.security.krb5.ccache.delete, or null when it is unset, as a
 * PrivilegedAction for AccessController.doPrivileged.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the setting by which a destroyed cache also deletes its file.
 * The setting is the same for every cache.
 */
class CacheDeletePropertyAction implements PrivilegedAction {

    CacheDeletePropertyAction(FileCredentialsCache cache) {
    }

    public Object run() {
        return System.getProperty("com.ibm.security.krb5.ccache.delete");
    }
}
