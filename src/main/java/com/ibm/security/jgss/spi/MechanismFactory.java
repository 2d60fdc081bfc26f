/*
 * Builds every element of one mechanism, identified by getMechanismOid. Names are made from a
 * string or from bytes in one of the name types listed by getNameTypes. Credentials are made from
 * such a name. Contexts are made from those credentials, or from an exported token.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the name, credential and context elements of one mechanism.
 */
public interface MechanismFactory {

    Oid getMechanismOid();

    Provider getProvider();

    /**
     * The name types that the two getNameElement forms are given as their nameType argument.
     */
    Oid[] getNameTypes();

    GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /**
     * Initiator and acceptor lifetimes are passed separately, and the credential reports them back
     * through getInitLifetime and getAcceptLifetime.
     */
    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    /**
     * Creates an initiator context for the peer.
     */
    GSSContextSpi getMechanismContext(GSSNameSpi peer,
            GSSCredentialSpi myInitiatorCred, int lifetime) throws GSSException;

    /**
     * Creates an acceptor context.
     */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
            throws GSSException;

    /**
     * Creates an acceptor context for the given enclosing context.
     */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred,
            GSSContext context) throws GSSException;

    /**
     * Creates a context from an exported context token.
     */
    GSSContextSpi getMechanismContext(byte[] exportedContext)
            throws GSSException;
}
