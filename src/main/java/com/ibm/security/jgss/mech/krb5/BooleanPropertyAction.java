/*
 * Privileged action that reports, as a Boolean, whether a system property whose name is built once
 * at class load is set to "true", ignoring case.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads a boolean system property.
 */
final class BooleanPropertyAction implements PrivilegedAction {

    private final static String propertyName;
    static {
        char c[] = "".toCharArray();
        for (int l = 0; l < c.length; l++) {
            // Each character is XORed with a key value picked by its index modulo 5.
            c[l]^=((l%5==0) ?2
                  :(l%5==1) ?37
                  :(l%5==2) ?127
                  :(l%5==3) ?75
                  :96);
        }
        propertyName = new String(c).intern();
    }

    @Override
    public Object run () {
        return new Boolean(Boolean.getBoolean(propertyName));
    }
}
