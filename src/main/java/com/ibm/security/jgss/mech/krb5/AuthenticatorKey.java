/*
 * Turns an authenticator into a value key made of its client name, realm, time in milliseconds and
 * microseconds, so authenticators with equal fields collide in the replay cache. The cache
 * reference serves only toString.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

/**
 * The replay cache's key of an Authenticator: its client, ctime and cusec
 * (RFC 4120 section 3.2.3).
 */
class AuthenticatorKey {
    private final ReplayCache cache;
    private final String client;
    private final String crealm;
    private final long ctime;
    private final int cusec;

    AuthenticatorKey (ReplayCache cache, Authenticator authenticator) {
        this.cache = cache;
        this.client = authenticator.getClient().toString();
        this.crealm = String.valueOf(authenticator.getRealm());
        this.ctime = authenticator.getTime().getTime();
        this.cusec = authenticator.getMicroSeconds();
    }

    @Override
    public boolean equals (Object obj) {
        if (!(obj instanceof AuthenticatorKey)) {
            return false;
        }
        AuthenticatorKey other = (AuthenticatorKey) obj;
        // The cache is not compared, so equal authenticators match whichever cache built the key.
        return client.equals(other.client) && crealm.equals(other.crealm) && ctime == other.ctime && cusec == other.cusec;
    }

    @Override
    public int hashCode () {
        // Hashes exactly the four fields that equals compares, which keeps the equals and hashCode
        // contract.
        return ((client.hashCode() * 31 + crealm.hashCode()) * 31 + Long.hashCode(ctime)) * 31 + cusec;
    }

    @Override
    public String toString () {
        return cache.getName() + " " + client + " " + crealm + " " + ctime + " " + cusec;
    }
}
