/*
 * Three distinct instances serve as tags. With no state or equals defined, callers tell them apart
 * with == against these constants.
 */
package com.ibm.security.jgss;

/**
 * Tells a mechanism on whose behalf credentials are acquired; the
 * constants are compared by identity.
 */
public class GSSCaller {

    public static final GSSCaller CALLER_UNKNOWN = new GSSCaller();
    public static final GSSCaller CALLER_INITIATE = new GSSCaller();
    public static final GSSCaller CALLER_ACCEPT = new GSSCaller();
}
