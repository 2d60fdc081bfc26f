/*
 * Names the Kerberos flag set carried as a request's KDC options.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * KDCOptions ::= KerberosFlags (RFC 4120 section 5.4.1).
 */
public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
    }
}
