/*
 * As a PrivilegedAction, returns the default realm from the Kerberos configuration and turns a
 * KrbException into null, so callers test for null instead of catching.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.security.PrivilegedAction;

/**
 * Reads the default realm of the Kerberos configuration, or null.
 */
class DefaultRealmAction implements PrivilegedAction {

    DefaultRealmAction () {
    }

    @Override
    public Object run () {
        try {
            return Config.getInstance().getDefaultRealm();
        } catch (KrbException e) {
            return null;
        }
    }
}
