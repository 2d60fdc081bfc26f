package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The KDC options a login asks of its tickets.
 */
public class LoginOptions extends KDCOptions {
}
