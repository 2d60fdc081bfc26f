package com.ibm.security.krb5.internal;

/**
 * Kerberos error codes (RFC 4120 section 7.5.9 and the ASN.1 codes of this code base).
 */
public class Krb5 {

    public static final int KRB_ERR_GENERIC = 60;

    public static final int REALM_NULL = 601;

    public static final int ASN1_BAD_ID = 906;
    public static final int ASN1_BAD_FORMAT = 908;

    private Krb5() {
    }

    /**
     * The resource key of the message for an error code, null if there is none;
     * the message resource holds no keys for these codes.
     */
    public static String getErrorMessageKey(int code) {
        return null;
    }
}
