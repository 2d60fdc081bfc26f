/*
 * The KRB5_ prefix marks all four as Kerberos context attributes.
 */
package com.ibm.security.jgss;

/**
 * The attributes ExtendedGSSContext.inquireSecContext can return.
 */
public enum InquireType {
    KRB5_GET_SESSION_KEY,
    KRB5_GET_CONTEXT_FLAGS,
    KRB5_GET_AUTHZ_DATA,
    KRB5_GET_AUTHTIME
}
