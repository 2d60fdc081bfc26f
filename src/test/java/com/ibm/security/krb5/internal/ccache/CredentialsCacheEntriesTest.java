package com.ibm.security.krb5.internal.ccache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class CredentialsCacheEntriesTest {

    /**
     * One hour in milliseconds, since KerberosTime is built here from epoch milliseconds.
     */
    private static final long HOUR = 3600000L;

    /**
     * Only the service, times and ticket flag 1 vary between entries; every key, address and
     * ticket field is null, so the cache's code under test reads nothing but names, times and
     * flags.
     */
    private static Credentials entry(String service, long start, long end, boolean forwardable) throws Exception {
        // A 32-slot flag array with only bit 1 possibly set; LoginOptions bit 1 is compared
        // against it further down.
        boolean[] flags = new boolean[32];
        flags[1] = forwardable;
        return new Credentials(new PrincipalName("alice@A.ORG"), new PrincipalName(service), null,
                null, new KerberosTime(start), new KerberosTime(end), null, false,
                new TicketFlags(flags), null, null, null, null);
    }

    // a cache holding only its in-memory list: reading a file stops in Krb5InputStream
    private static FileCredentialsCache emptyCache() throws Exception {
        Constructor<FileCredentialsCache> constructor = FileCredentialsCache.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        FileCredentialsCache cache = constructor.newInstance();
        // The list is set by hand so that update() and getCredentials() have a container to work
        // on.
        Field list = FileCredentialsCache.class.getDeclaredField("credentials");
        list.setAccessible(true);
        list.set(cache, new Vector());
        return cache;
    }

    @Test
    public void updateReplacesTheEntryOfTheSameServiceAndLookupsMatch() throws Exception {
        long now = System.currentTimeMillis();
        FileCredentialsCache cache = emptyCache();
        Credentials tgt = entry("krbtgt/A.ORG@A.ORG", now, now + HOUR, false);
        Credentials later = entry("KRBTGT/a.org@a.org", now, now + 2 * HOUR, true);
        Credentials earlier = entry("krbtgt/A.ORG@A.ORG", now, now + HOUR / 2, false);
        Credentials host = entry("host/h.a.org@A.ORG", now, now + HOUR, false);

        cache.update(tgt);
        cache.update(later);     // same service, ignoring case, ending later: replaces
        cache.update(earlier);   // ending sooner: the later one stays
        cache.update(host);
        // Trace: tgt goes in; later matches its service apart from case and ends an hour later, so
        // it takes tgt's place at index 0; earlier ends sooner and is dropped; host is appended
        // after it.
        assertArrayEquals(new Credentials[] { later, host }, cache.getCredentialsList());

        PrincipalName hostName = new PrincipalName("host/h.a.org@A.ORG");
        Realm realm = new Realm("A.ORG");
        assertSame(host, cache.getCredentials(hostName, realm));
        assertSame(host, cache.getCredentials(null, hostName, realm));
        // The same service name in another realm finds nothing, so the realm takes part in the
        // match.
        assertNull(cache.getCredentials(hostName, new Realm("B.ORG")));

        // with login options the ticket flags must match them
        LoginOptions forwardable = new LoginOptions();
        forwardable.set(1, true);
        // The host entry has flag 1 unset, so options asking for it find nothing.
        assertNull(cache.getCredentials(forwardable, hostName, realm));
        // Same service and a later end, so this replaces the old host entry in place.
        cache.update(entry("host/h.a.org@A.ORG", now, now + 2 * HOUR, true));
        assertTrue(cache.getCredentials(forwardable, hostName, realm).flags.get(1));
        // Empty options no longer find the flagged entry, so here the flags must agree in both
        // directions, not merely include the requested ones.
        assertNull(cache.getCredentials(new LoginOptions(), hostName, realm));
    }

    @Test
    public void entriesAreValidBetweenStartAndEnd() throws Exception {
        long now = System.currentTimeMillis();
        // Valid only while the current time lies between start and end: one entry ended an hour
        // ago and another starts an hour from now.
        assertTrue(entry("host/h@A.ORG", now - HOUR, now + HOUR, false).isValid());
        assertFalse(entry("host/h@A.ORG", now - 2 * HOUR, now - HOUR, false).isValid());
        assertFalse(entry("host/h@A.ORG", now + HOUR, now + 2 * HOUR, false).isValid());
    }

    @Test
    public void defaultCacheIsTheUserFileInTheTemporaryElseTheHomeDirectory() {
        // Skipped rather than failed when KRB5CCNAME is set, since both expectations below assume
        // it is absent.
        assumeTrue(System.getenv("KRB5CCNAME") == null);
        String user = System.getProperty("user.name");
        String tmp = System.getProperty("java.io.tmpdir");
        try {
            String name = FileCredentialsCache.getDefaultCacheName();
            assertTrue(name, name.startsWith(tmp + File.separator) && name.endsWith(user));
            // With the temporary directory property cleared, the name falls back to user.home; the
            // finally block restores the property because it is shared by the whole JVM.
            System.clearProperty("java.io.tmpdir");
            name = FileCredentialsCache.getDefaultCacheName();
            assertTrue(name, name.startsWith(System.getProperty("user.home") + File.separator) && name.endsWith(user));
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }
}
