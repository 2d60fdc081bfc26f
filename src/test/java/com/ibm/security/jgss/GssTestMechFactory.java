/*
 * Supplies the mechanisms that the GSS tests register. provider() builds a java.security Provider
 * whose entries map GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX plus an OID to a factory class
 * name, and every factory class has a constructor taking a GSSCaller. The base factory serves MECH
 * with user names, Other serves OTHER_MECH with host-based service names, and Rival serves MECH
 * again so that tests can tell by class which factory won. Only credential elements are real: name
 * and context lookups return null, and Cred records its mechanism, lifetimes, usage and whether it
 * was disposed.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Test-only mechanism: hands out credential elements, no names and no
 * contexts. Other is a second mechanism, Rival a second factory for MECH.
 */
public class GssTestMechFactory implements MechanismFactory {

    static final Oid MECH = oid("1.3.6.1.4.1.99999.1");
    static final Oid OTHER_MECH = oid("1.3.6.1.4.1.99999.2");

    /**
     * The caller argument is not stored; subclasses pass it through unchanged.
     */
    public GssTestMechFactory(GSSCaller caller) {
    }

    /**
     * Differs from the base factory only in its OID and name types. getCredentialElement calls
     * getMechanismOid, so the elements this factory makes carry OTHER_MECH.
     */
    public static class Other extends GssTestMechFactory {
        public Other(GSSCaller caller) {
            super(caller);
        }

        public Oid getMechanismOid() {
            return OTHER_MECH;
        }

        public Oid[] getNameTypes() {
            return new Oid[] {GSSName.NT_HOSTBASED_SERVICE};
        }
    }

    /**
     * Has the same mechanism and name types as the base class. Only its class differs, and that
     * class is what the tests compare when two providers compete for MECH.
     */
    public static class Rival extends GssTestMechFactory {
        public Rival(GSSCaller caller) {
            super(caller);
        }
    }

    /**
     * Turns the checked GSSException from the Oid constructor into an unchecked one, so the OID
     * constants can be static initializers.
     */
    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A provider naming the factory class for each (mech, class) pair.
     */
    static Provider provider(Object... mechAndClass) {
        // Provider's constructors are protected, hence the empty anonymous subclass.
        Provider p = new Provider("GssTest", "1", "test mechanisms") {
        };
        // Arguments alternate OID and Class. An odd count fails with
        // ArrayIndexOutOfBoundsException on the missing class, and a non-Class second value fails
        // with ClassCastException.
        for (int i = 0; i < mechAndClass.length; i += 2) {
            p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mechAndClass[i],
                    ((Class<?>) mechAndClass[i + 1]).getName());
        }
        return p;
    }

    public Oid getMechanismOid() {
        return MECH;
    }

    public Provider getProvider() {
        return null;
    }

    public Oid[] getNameTypes() {
        return new Oid[] {GSSName.NT_USER_NAME};
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) {
        return null;
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) {
        return null;
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
            int initLifetime, int acceptLifetime, int usage) {
        // DEFAULT_LIFETIME (0) lets the mechanism choose: here no limit
        return new Cred(getMechanismOid(),
                initLifetime == 0 ? GSSCredential.INDEFINITE_LIFETIME : initLifetime,
                acceptLifetime == 0 ? GSSCredential.INDEFINITE_LIFETIME : acceptLifetime, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
            GSSCredentialSpi cred, int lifetime) {
        return null;
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) {
        return null;
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred,
            GSSContext context) {
        return null;
    }

    public GSSContextSpi getMechanismContext(byte[] exported) {
        return null;
    }

    /**
     * Records only what the element was made with. disposed stays false until dispose() runs, and
     * the credential tests read it.
     */
    static class Cred implements GSSCredentialSpi {
        final Oid mech;
        final int initLifetime, acceptLifetime, usage;
        boolean disposed;

        Cred(Oid mech, int initLifetime, int acceptLifetime, int usage) {
            this.mech = mech;
            this.initLifetime = initLifetime;
            this.acceptLifetime = acceptLifetime;
            this.usage = usage;
        }

        public GSSNameSpi getName() {
            return null;
        }

        /**
         * A lifetime reads 0 for a direction the usage lacks: ACCEPT_ONLY gives init lifetime 0,
         * INITIATE_ONLY gives accept lifetime 0, and INITIATE_AND_ACCEPT keeps both values.
         */
        public int getInitLifetime() {
            return isInitiatorCredential() ? initLifetime : 0;
        }

        public int getAcceptLifetime() {
            return isAcceptorCredential() ? acceptLifetime : 0;
        }

        public boolean isInitiatorCredential() {
            return usage != GSSCredential.ACCEPT_ONLY;
        }

        public boolean isAcceptorCredential() {
            return usage != GSSCredential.INITIATE_ONLY;
        }

        public Oid getMechanism() {
            return mech;
        }

        public void dispose() {
            disposed = true;
        }
    }
}
