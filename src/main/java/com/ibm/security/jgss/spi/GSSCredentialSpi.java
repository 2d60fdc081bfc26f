/*
 * Exposes one mechanism's credential element: its name and mechanism, separate initiator and
 * acceptor lifetimes and usage flags, and its disposal.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism-specific credential element, held by a GSSCredentialImpl.
 */
public interface GSSCredentialSpi {

    GSSNameSpi getName() throws GSSException;

    int getInitLifetime() throws GSSException;

    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    Oid getMechanism();

    void dispose() throws GSSException;
}
