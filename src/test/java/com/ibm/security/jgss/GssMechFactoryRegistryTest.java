/*
 * Tests MechFactoryRegistry, which maps mechanism OIDs to MechanismFactory instances named in
 * Provider entries built by GssTestMechFactory.provider. The first test looks factories up by
 * mechanism and by supported name type. The second checks three rules: front insertion wins over
 * end insertion, a mechanism is listed once however many providers name it, and a provider must
 * name the mechanism it is added for.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GssMechFactoryRegistryTest {

    private static final Oid MECH = GssTestMechFactory.MECH;
    private static final Oid OTHER = GssTestMechFactory.OTHER_MECH;

    @Test
    public void looksUpFactoriesByMechanismAndNameType() throws Exception {
        MechFactoryRegistry registry = new MechFactoryRegistry(GSSCaller.CALLER_UNKNOWN);
        // An empty registry answers null for a mechanism instead of throwing.
        assertNull(registry.getMechFactory(MECH));
        // a null mech takes every mechanism the provider names
        registry.addProviderAtEnd(GssTestMechFactory.provider(MECH, GssTestMechFactory.class,
                OTHER, GssTestMechFactory.Other.class), null);

        assertSame(GssTestMechFactory.class, registry.getMechFactory(MECH).getClass());
        assertEquals(OTHER, registry.getMechFactory(OTHER).getMechanismOid());
        // An OID that no provider names also gives null here, while getNamesForMech below throws
        // BAD_MECH for the same OID.
        assertNull(registry.getMechFactory(new Oid("1.3.6.1.4.1.99999.3")));
        List<Oid> mechs = Arrays.asList(registry.getMechs());
        assertTrue(mechs.contains(MECH) && mechs.contains(OTHER));

        // Name types come from each factory's getNameTypes. The base factory offers NT_USER_NAME
        // and Other offers only NT_HOSTBASED_SERVICE, so only MECH qualifies.
        List<Oid> userMechs = Arrays.asList(registry.getMechsForName(GSSName.NT_USER_NAME));
        assertTrue(userMechs.contains(MECH));
        assertFalse(userMechs.contains(OTHER));
        assertArrayEquals(new Oid[] {GSSName.NT_HOSTBASED_SERVICE}, registry.getNamesForMech(OTHER));
        try {
            registry.getNamesForMech(new Oid("1.3.6.1.4.1.99999.3"));
            fail("names for an unknown mechanism");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
    }

    @Test
    public void providerAtFrontIsPreferredAtEndIsNot() throws Exception {
        MechFactoryRegistry registry = new MechFactoryRegistry(GSSCaller.CALLER_UNKNOWN);
        registry.addProviderAtEnd(GssTestMechFactory.provider(MECH, GssTestMechFactory.class), MECH);
        registry.addProviderAtEnd(GssTestMechFactory.provider(MECH, GssTestMechFactory.Rival.class), MECH);
        // A second provider added at the end for MECH does not replace the first one.
        assertSame(GssTestMechFactory.class, registry.getMechFactory(MECH).getClass());
        registry.addProviderAtFront(GssTestMechFactory.provider(MECH, GssTestMechFactory.Rival.class), MECH);
        assertSame(GssTestMechFactory.Rival.class, registry.getMechFactory(MECH).getClass());
        List<Oid> mechs = Arrays.asList(registry.getMechs());
        assertEquals("listed once", mechs.indexOf(MECH), mechs.lastIndexOf(MECH));

        try {
            // This provider names only MECH, so adding it for OTHER is refused.
            registry.addProviderAtFront(GssTestMechFactory.provider(MECH, GssTestMechFactory.class), OTHER);
            fail("a provider without the mechanism was added");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
        }
    }
}
