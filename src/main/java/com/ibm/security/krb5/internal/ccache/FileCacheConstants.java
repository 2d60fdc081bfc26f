/*
 * Shared by the cache reader and writer, which compare the stored version with these numbers to
 * choose byte order and layout.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * Constants of the MIT file credentials cache format.
 */
public interface FileCacheConstants {
    int KRB5_FCC_FVNO_1 = 0x0501;
    int KRB5_FCC_FVNO_2 = 0x0502;
    int KRB5_FCC_FVNO_3 = 0x0503;
    int KRB5_FCC_FVNO_4 = 0x0504;

    // realm of the configuration entries MIT tools store among the credentials
    String CONF_REALM = "X-CACHECONF:";
}
