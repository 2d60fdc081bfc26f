/*
 * Exposes one mechanism's view of a name: its mechanism, the type of its string form, whether it
 * is anonymous, and its exported bytes.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A mechanism-specific name element, held by a GSSNameImpl for each
 * mechanism the name has been canonicalized for.
 */
public interface GSSNameSpi {

    Oid getMechanism();

    Oid getStringNameType();

    boolean isAnonymousName();

    /**
     * Returns the mechanism's part of an exported name (RFC 2743 section 3.2).
     */
    byte[] export() throws GSSException;
}
