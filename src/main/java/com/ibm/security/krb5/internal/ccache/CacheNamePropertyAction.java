/*
 * Returns the KRB5CCNAME environment variable, or null when it is unset, inside a
 * PrivilegedAction.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the cache name set in the environment, as a plain file path.
 */
class CacheNamePropertyAction implements PrivilegedAction {

    CacheNamePropertyAction() {
    }

    public Object run() {
        String name = System.getenv("KRB5CCNAME");
        if (name != null && name.startsWith("FILE:")) {
            // Only the FILE: prefix is removed: FILE:/tmp/cc becomes /tmp/cc, and other forms pass
            // through unchanged.
            name = name.substring(5);
        }
        return name;
    }
}
