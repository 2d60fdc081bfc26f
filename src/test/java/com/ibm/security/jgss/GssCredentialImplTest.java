/*
 * Tests GSSCredentialImpl as a set of mechanism credential elements keyed by mechanism and usage,
 * using GssTestMechFactory's Cred. A two-mechanism provider backs an accept-only credential, and
 * an initiate-only element is then added for one mechanism. The test follows how usage and
 * lifetimes combine, how duplicates and unknown mechanisms fail, and what dispose does to each
 * element.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GssCredentialImplTest {

    private static final Oid MECH = GssTestMechFactory.MECH;
    private static final Oid OTHER = GssTestMechFactory.OTHER_MECH;

    @Test
    public void holdsOneElementPerMechanismAndUsage() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        manager.addProviderAtEnd(GssTestMechFactory.provider(MECH, GssTestMechFactory.class,
                OTHER, GssTestMechFactory.Other.class), null);
        GSSCredentialImpl cred = (GSSCredentialImpl) manager.createCredential(
                (GSSName) null, 300, new Oid[] {MECH, OTHER}, GSSCredential.ACCEPT_ONLY);

        // The mechanisms come back in the order in which they were requested.
        assertArrayEquals(new Oid[] {MECH, OTHER}, cred.getMechs());
        GssTestMechFactory.Cred accept = (GssTestMechFactory.Cred) cred.getCred(MECH, GSSCredential.ACCEPT_ONLY);
        assertEquals(MECH, accept.getMechanism());
        assertEquals(OTHER, cred.getCred(OTHER, GSSCredential.ACCEPT_ONLY).getMechanism());
        // exact usage only: the context falls back to INITIATE_AND_ACCEPT itself
        assertNull(cred.getCred(MECH, GSSCredential.INITIATE_ONLY));
        assertNull(cred.getCred(MECH, GSSCredential.INITIATE_AND_ACCEPT));
        assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage());

        // Adds a second element for MECH with init lifetime 100. The factory maps accept lifetime
        // 0 to indefinite, but the element still reports 0 for it, since it is not an acceptor.
        cred.add(null, 100, 0, MECH, GSSCredential.INITIATE_ONLY);
        GssTestMechFactory.Cred initiate = (GssTestMechFactory.Cred) cred.getCred(MECH, GSSCredential.INITIATE_ONLY);
        // The new element is a separate object, and getMechs still lists MECH only once.
        assertNotSame(accept, initiate);
        assertArrayEquals(new Oid[] {MECH, OTHER}, cred.getMechs());
        assertEquals(GSSCredential.INITIATE_AND_ACCEPT, cred.getUsage(MECH));
        assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage(OTHER));
        assertEquals(GSSCredential.INITIATE_AND_ACCEPT, cred.getUsage());
        // Each per-mechanism lifetime comes from the matching element: 100 from the initiate-only
        // element, 300 from the accept-only one. The overall remaining lifetime is the smallest of
        // them, 100.
        assertEquals(100, cred.getRemainingInitLifetime(MECH));
        assertEquals(300, cred.getRemainingAcceptLifetime(MECH));
        assertEquals(100, cred.getRemainingLifetime());

        try {
            cred.add(null, 100, 0, MECH, GSSCredential.INITIATE_ONLY);
            fail("a second element for the same mechanism and usage");
        } catch (GSSException e) {
            assertEquals(GSSException.DUPLICATE_ELEMENT, e.getMajor());
        }
        try {
            cred.getUsage(new Oid("1.3.6.1.4.1.99999.3"));
            fail("usage of a mechanism the credential lacks");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }

        // Disposing the credential disposes every element and leaves nothing to look up
        // afterwards.
        cred.dispose();
        assertTrue(accept.disposed && initiate.disposed);
        assertNull(cred.getCred(MECH, GSSCredential.ACCEPT_ONLY));
    }
}
