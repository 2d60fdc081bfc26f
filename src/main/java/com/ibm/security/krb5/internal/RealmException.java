/*
 * Signals a realm problem as a KrbException named after this class. It carries a return code and,
 * in the second form, a key.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A missing or malformed realm.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(int returnCode) {
        super(RealmException.class.getName(), returnCode);
    }

    public RealmException(int returnCode, String key) {
        super(RealmException.class.getName(), returnCode, key, null);
    }
}
