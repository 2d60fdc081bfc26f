/*
 * An exception carrying a KDC error code, passed to KrbException together with this class's name.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KDC error (KDC_ERR_*).
 */
public class KdcErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KdcErrException(int returnCode) {
        super(KdcErrException.class.getName(), returnCode);
    }
}
