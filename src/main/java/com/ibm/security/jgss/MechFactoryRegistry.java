/*
 * Keeps an ordered list of mechanism factories, seeded with the Kerberos and SPNEGO factories
 * built for the registry's caller, and answers lookups by scanning it front to back. Providers can
 * add factories at either end; each is built reflectively from a class named in the provider's
 * properties and gets the same caller. Because lookups take the first match, a factory added at
 * the front overrides the built-ins for its mechanism, while one added at the end is used only
 * when no earlier factory serves that mechanism. Access to the list is synchronized on the
 * registry.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.mech.spnego.SPNEGOMechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism factories of a GSSManagerImpl, in order of preference: the
 * mechanisms built into the library, plus those of added providers.
 */
final class MechFactoryRegistry {

    /**
     * Passed to every factory constructor, built-in or loaded, so all factories serve the same
     * role.
     */
    private final GSSCaller caller;
    private final List<MechanismFactory> factories = new ArrayList<MechanismFactory>();

    MechFactoryRegistry(GSSCaller caller) {
        this.caller = caller;
        factories.addAll(Arrays.asList(createBuiltInFactories(caller)));
    }

    /*
     * The factories of the mechanisms built into the library, the default
     * mechanism (Kerberos, mech.krb5.Krb5MechFactory) first, then SPNEGO.
     */
    private static MechanismFactory[] createBuiltInFactories(GSSCaller caller) {
        return new MechanismFactory[] {
            new Krb5MechFactory(caller),
            new SPNEGOMechFactory(caller),
        };
    }

    /**
     * Returns the mechanisms getMechFactory can find, i.e. those whose
     * factory names its OID.
     */
    synchronized Oid[] getMechs() {
        List<Oid> mechs = new ArrayList<Oid>();
        for (MechanismFactory factory : factories) {
            Oid mech = factory.getMechanismOid();
            // Factories without an OID are skipped. A mechanism served by several factories
            // appears once, at its first position.
            if (mech != null && !mechs.contains(mech)) {
                mechs.add(mech);
            }
        }
        return mechs.toArray(new Oid[mechs.size()]);
    }

    /**
     * Returns the mechanisms that support the name type.
     */
    synchronized Oid[] getMechsForName(Oid nameType) {
        List<Oid> mechs = new ArrayList<Oid>();
        for (MechanismFactory factory : factories) {
            Oid mech = factory.getMechanismOid();
            // A mechanism is listed if any of its factories supports the name type, even one that
            // getMechFactory would not pick.
            if (mech != null && !mechs.contains(mech)
                    && Arrays.asList(factory.getNameTypes()).contains(nameType)) {
                mechs.add(mech);
            }
        }
        return mechs.toArray(new Oid[mechs.size()]);
    }

    Oid[] getNamesForMech(Oid mech) throws GSSException {
        // Only the preferred factory's name types are returned; BAD_MECH is thrown when nothing
        // serves the mechanism.
        MechanismFactory factory = getMechFactory(mech);
        if (factory == null) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return factory.getNameTypes();
    }

    /**
     * Returns the preferred factory of the mechanism, or null if none.
     */
    synchronized MechanismFactory getMechFactory(Oid mech) {
        for (MechanismFactory factory : factories) {
            // equals is called on mech, so a null mech throws NullPointerException instead of
            // matching a factory that has no OID.
            if (mech.equals(factory.getMechanismOid())) {
                return factory;
            }
        }
        return null;
    }

    synchronized void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        // All factories are created before the list changes, so a failure adds none of them; the
        // same holds for addProviderAtEnd.
        factories.addAll(0, createFactories(p, mech));
    }

    synchronized void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        factories.addAll(createFactories(p, mech));
    }

    /*
     * A provider names the factory class of each mechanism it implements in
     * the property GSS_PROVIDER_PROPERTY_PREFIX + mechanism OID; the class
     * has a public (GSSCaller) constructor. A null mech takes them all.
     */
    private List<MechanismFactory> createFactories(Provider p, Oid mech) throws GSSException {
        List<MechanismFactory> created = new ArrayList<MechanismFactory>();
        String prefix = GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX;
        // When a mechanism is given, a missing property for it is BAD_MECH.
        if (mech != null) {
            String className = p.getProperty(prefix + mech.toString());
            if (className == null) {
                throw new GSSException(GSSException.BAD_MECH);
            }
            created.add(createFactory(p, className));
            return created;
        }
        // Without a mechanism, every key with the prefix and a parsable OID suffix counts. The
        // added factories follow the property set's iteration order, which is unspecified.
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                try {
                    // Parsing serves only to check the suffix: keys whose suffix is not a valid
                    // OID are skipped.
                    new Oid(key.substring(prefix.length()));
                } catch (GSSException e) {
                    continue;
                }
                created.add(createFactory(p, p.getProperty(key)));
            }
        }
        // A provider with no usable mechanism key is rejected with BAD_MECH.
        if (created.isEmpty()) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return created;
    }

    private MechanismFactory createFactory(Provider p, String className)
            throws GSSException {
        try {
            // The class is loaded and initialized through the provider's own class loader, so it
            // must be visible there.
            Class<?> factoryClass = Class.forName(className, true,
                    p.getClass().getClassLoader());
            return (MechanismFactory) factoryClass
                    .getConstructor(GSSCaller.class).newInstance(caller);
        } catch (Exception e) {
            // Any reflection failure, a missing (GSSCaller) constructor, or a class that is not a
            // MechanismFactory becomes FAILURE, with the original exception kept as cause.
            GSSException ge = new GSSException(GSSException.FAILURE);
            ge.initCause(e);
            throw ge;
        }
    }
}
