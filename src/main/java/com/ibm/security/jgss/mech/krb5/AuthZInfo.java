/*
 * Keeps one shared, reference-counted registry that maps accepted contexts to copies of their
 * ticket parts. getReference and releaseReference bracket its use, and put and get copy the arrays
 * in and out, so callers never share the stored bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Map;
import java.util.WeakHashMap;

import org.ietf.jgss.GSSContext;

/**
 * Gives applications, for each accepted context, the decrypted part of the
 * initiator's ticket, which carries its authorization data. The shared
 * registry keeps them while it is referenced: an application takes a
 * reference before accepting and releases it when done; with the last
 * release the entries go, and a context's entry goes when it is collected.
 */
public class AuthZInfo {

    private static final AuthZInfo registry = new AuthZInfo();

    /**
     * Weak keys let an entry disappear once its context is otherwise unreachable, even while
     * references are held.
     */
    private final Map<GSSContext, byte[]> ticketParts = new WeakHashMap<GSSContext, byte[]>();
    private int references = 0;

    private AuthZInfo() {
    }

    public static AuthZInfo getReference() {
        // Locks the same instance that the synchronized methods use, so this increment and
        // releaseReference never interleave.
        synchronized (registry) {
            registry.references++;
        }
        return registry;
    }

    public synchronized void releaseReference() {
        // Clamping keeps an extra release from driving the count negative: a count of 1 released
        // twice stays 0, and the map is cleared both times.
        if (--references <= 0) {
            references = 0;
            ticketParts.clear();
        }
    }

    public synchronized void put(GSSContext context, byte[] encTicketPart) {
        ticketParts.put(context, encTicketPart.clone());
    }

    /**
     * Returns the DER encoding of the context's EncTicketPart, or null.
     */
    public synchronized byte[] get(GSSContext context) {
        byte[] part = ticketParts.get(context);
        return part == null ? null : part.clone();
    }
}
