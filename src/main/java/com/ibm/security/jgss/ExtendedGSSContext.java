/*
 * Adds two operations to GSSContext: an attribute query keyed by InquireType, and a
 * delegation-policy request flag with a matching getter.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * A GSSContext that can also report mechanism attributes and carry the
 * delegation policy request.
 */
public interface ExtendedGSSContext extends GSSContext {

    Object inquireSecContext(InquireType type) throws GSSException;

    void requestDelegPolicy(boolean state) throws GSSException;

    boolean getDelegPolicyState();
}
