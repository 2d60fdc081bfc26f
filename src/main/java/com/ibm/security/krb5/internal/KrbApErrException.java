/*
 * An exception for an application error code, passed to KrbException with this class's name; the
 * second constructor also forwards a message key and its arguments.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * An application error (KRB_AP_ERR_*).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(KrbApErrException.class.getName(), returnCode);
    }

    public KrbApErrException(int returnCode, String key, Object[] args) {
        super(KrbApErrException.class.getName(), returnCode, key, args);
    }
}
