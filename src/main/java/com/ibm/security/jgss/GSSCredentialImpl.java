/*
 * Keeps a list of credential elements, each tagged with the mechanism and usage it was acquired
 * for, and answers every GSSCredential query by scanning that list. Both the constructors and add
 * obtain elements from the manager's createMechCredential, so the manager supplies the
 * mechanism-specific part while this class only tracks and combines elements. Queries look either
 * at all elements or only at those of one mechanism; the per-mechanism ones fail with BAD_MECH
 * when that mechanism has none. After dispose the list is empty, so getName and getUsage report
 * NO_CRED.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Implements GSSCredential over one credential element per mechanism and
 * usage, each acquired from the mechanism's factory.
 */
public class GSSCredentialImpl implements GSSCredential {

    private GSSManagerImpl manager;
    /**
     * Acquisition order is kept: getName uses the first element and getMechs lists mechanisms in
     * this order.
     */
    private List<Element> elements = new ArrayList<Element>();

    private static final class Element {
        final Oid mech;
        final int usage;
        final GSSCredentialSpi cred;

        Element(Oid mech, int usage, GSSCredentialSpi cred) {
            this.mech = mech;
            this.usage = usage;
            this.cred = cred;
        }
    }

    /**
     * Acquires the default credential over the default set of mechanisms.
     */
    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        this(manager, null, GSSCredential.DEFAULT_LIFETIME, (Oid[]) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
            Oid mech, int usage) throws GSSException {
        // A null mechanism means Kerberos, so this path always asks for exactly one element.
        this(manager, name, lifetime,
                new Oid[] {mech == null ? GSSManagerImpl.getKrb5MechType() : mech},
                usage);
    }

    /**
     * Acquires an element for each mechanism; a null mechs asks for every
     * mechanism of the manager, keeping those that can be acquired.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime,
            Oid[] mechs, int usage) throws GSSException {
        this.manager = manager;
        boolean defaultSet = (mechs == null);
        if (defaultSet) {
            mechs = manager.getMechs();
        }
        // NO_CRED is reported when no element was acquired and no mechanism threw, for example for
        // an empty mechanism list. Otherwise the last caught exception replaces it.
        GSSException failure = new GSSException(GSSException.NO_CRED);
        for (int i = 0; i < mechs.length; i++) {
            try {
                // The same lifetime is passed as both the initiate and the accept lifetime.
                add(name, lifetime, lifetime, mechs[i], usage);
            } catch (GSSException e) {
                // An explicit list is all-or-nothing, so the first failure aborts construction. In
                // the default set, a failing mechanism is just skipped.
                if (!defaultSet) {
                    throw e;
                }
                failure = e;
            }
        }
        if (elements.isEmpty()) {
            throw failure;
        }
    }

    /**
     * Wraps a single element, e.g. a delegated credential.
     */
    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element)
            throws GSSException {
        this.manager = manager;
        // Example: an element that is only an acceptor becomes ACCEPT_ONLY. One reporting neither
        // role falls into the first branch and becomes INITIATE_ONLY.
        int usage = !element.isAcceptorCredential() ? GSSCredential.INITIATE_ONLY
                : !element.isInitiatorCredential() ? GSSCredential.ACCEPT_ONLY
                : GSSCredential.INITIATE_AND_ACCEPT;
        elements.add(new Element(element.getMechanism(), usage, element));
    }

    /**
     * Returns the element acquired for the mechanism with exactly this
     * usage, or null.
     */
    public GSSCredentialSpi getCred(Oid mech, int usage) {
        for (Element e : elements) {
            // Usage must match exactly, so an INITIATE_AND_ACCEPT element is not returned for an
            // INITIATE_ONLY request.
            if (e.mech.equals(mech) && e.usage == usage) {
                return e.cred;
            }
        }
        return null;
    }

    public void add(GSSName name, int initLifetime, int acceptLifetime,
            Oid mech, int usage) throws GSSException {
        // Only the same mechanism with the same usage counts as a duplicate, so INITIATE_ONLY and
        // INITIATE_AND_ACCEPT elements for one mechanism may coexist.
        if (getCred(mech, usage) != null) {
            throw new GSSException(GSSException.DUPLICATE_ELEMENT);
        }
        GSSNameSpi nameSpi = null;
        // A GSSNameImpl is first canonicalized for the mechanism, so the element gets that
        // mechanism's own name. Any other GSSName is parsed again from its string and name type,
        // and a null name passes a null nameSpi on.
        if (name instanceof GSSNameImpl) {
            nameSpi = ((GSSNameImpl) name.canonicalize(mech)).getMechName(mech);
        } else if (name != null) {
            nameSpi = manager.createNameSpi(name.toString(),
                    name.getStringNameType(), mech);
        }
        // The element is appended only if createMechCredential returns without throwing.
        elements.add(new Element(mech, usage, manager.createMechCredential(
                nameSpi, initLifetime, acceptLifetime, usage, mech)));
    }

    public void dispose() throws GSSException {
        for (Element e : elements) {
            e.cred.dispose();
        }
        elements.clear();
    }

    public GSSName getName() throws GSSException {
        if (elements.isEmpty()) {
            throw new GSSException(GSSException.NO_CRED);
        }
        // The first acquired element decides the name; a null element name gives null.
        return wrapName(elements.get(0).cred.getName());
    }

    /**
     * Returns the name of the mechanism's element, as a GSSNameImpl.
     */
    public GSSName getName(Oid mech) throws GSSException {
        // elementsOf throws BAD_MECH if the mechanism has no element; when there are several, the
        // first acquired one wins.
        return wrapName(elementsOf(mech).get(0).cred.getName());
    }

    private GSSName wrapName(GSSNameSpi name) throws GSSException {
        return name == null ? null : manager.createName(name);
    }

    /**
     * Returns the shortest remaining lifetime of the elements, for the
     * usage each was acquired for.
     */
    public int getRemainingLifetime() throws GSSException {
        // Starting at INDEFINITE_LIFETIME means an empty credential reports an indefinite
        // lifetime. Example: an INITIATE_AND_ACCEPT element with init 3600 and accept 600 gives
        // 600.
        int min = GSSCredential.INDEFINITE_LIFETIME;
        for (Element e : elements) {
            if (e.usage != GSSCredential.ACCEPT_ONLY) {
                min = Math.min(min, e.cred.getInitLifetime());
            }
            if (e.usage != GSSCredential.INITIATE_ONLY) {
                min = Math.min(min, e.cred.getAcceptLifetime());
            }
        }
        return min;
    }

    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        // Unlike getRemainingLifetime, this takes the largest value over the mechanism's elements,
        // counts every element whatever its usage, and never goes below 0.
        int max = 0;
        for (Element e : elementsOf(mech)) {
            max = Math.max(max, e.cred.getInitLifetime());
        }
        return max;
    }

    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        int max = 0;
        for (Element e : elementsOf(mech)) {
            max = Math.max(max, e.cred.getAcceptLifetime());
        }
        return max;
    }

    public int getUsage() throws GSSException {
        return combinedUsage(elements);
    }

    public int getUsage(Oid mech) throws GSSException {
        return combinedUsage(elementsOf(mech));
    }

    public Oid[] getMechs() throws GSSException {
        List<Oid> mechs = new ArrayList<Oid>();
        for (Element e : elements) {
            // Distinct mechanisms are listed in first-seen order, so a mechanism held with two
            // usages appears once.
            if (!mechs.contains(e.mech)) {
                mechs.add(e.mech);
            }
        }
        return mechs.toArray(new Oid[mechs.size()]);
    }

    private List<Element> elementsOf(Oid mech) throws GSSException {
        List<Element> found = new ArrayList<Element>();
        for (Element e : elements) {
            if (e.mech.equals(mech)) {
                found.add(e);
            }
        }
        if (found.isEmpty()) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return found;
    }

    /**
     * Example: INITIATE_ONLY plus ACCEPT_ONLY sets both flags and yields INITIATE_AND_ACCEPT.
     * Every usage sets at least one flag, so NO_CRED comes only from an empty list.
     */
    private static int combinedUsage(List<Element> list) throws GSSException {
        boolean initiate = false, accept = false;
        for (Element e : list) {
            initiate |= e.usage != GSSCredential.ACCEPT_ONLY;
            accept |= e.usage != GSSCredential.INITIATE_ONLY;
        }
        if (!initiate && !accept) {
            throw new GSSException(GSSException.NO_CRED);
        }
        return !accept ? GSSCredential.INITIATE_ONLY
                : !initiate ? GSSCredential.ACCEPT_ONLY
                : GSSCredential.INITIATE_AND_ACCEPT;
    }
}
