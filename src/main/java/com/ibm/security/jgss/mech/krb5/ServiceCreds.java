/*
 * Pairs a service principal name with its long-term keys, as getServiceCreds returns them;
 * getEKeys hands out the stored array itself, not a copy.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

/**
 * A service principal and its long-term keys.
 */
public class ServiceCreds {

    private String name;
    private EncryptionKey[] keys;

    public ServiceCreds(String name, EncryptionKey[] keys) {
        this.name = name;
        this.keys = keys;
    }

    public String getName() {
        return name;
    }

    public EncryptionKey[] getEKeys() {
        return keys;
    }
}
