/*
 * Checks ReplayCache per principal: findEntry() matches on timestamp, microseconds and principal
 * together, and addEntry() drops entries that fall outside windowTime, a static setting read
 * during the add.
 */
package com.ibm.security.krb5.internal.rcache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReplayWindowTest {

    @Test
    public void replaysInsideTheWindowAreCaughtAndOldEntriesExpire() {
        ReplayCache cache = new ReplayCache();
        long now = System.currentTimeMillis();
        ReplayEntry seen = entry(now - 10000L, 5);
        cache.addEntry("alice@EXAMPLE.COM", seen);
        // A fresh entry with equal fields is found, so the match is by value rather than by
        // identity.
        assertNotNull(cache.findEntry(entry(now - 10000L, 5), "alice@EXAMPLE.COM"));
        assertNull(cache.findEntry(entry(now - 10000L, 6), "alice@EXAMPLE.COM"));
        assertNull(cache.findEntry(seen, "bob@EXAMPLE.COM"));

        // windowTime is static, so it is saved here and restored in finally for other tests.
        long window = ReplayCache.windowTime;
        try {
            // with a five second window, the next entry pushes the ten second old one out
            ReplayCache.windowTime = 5L;
            ReplayEntry next = entry(now, 0);
            cache.addEntry("alice@EXAMPLE.COM", next);
            assertNull(cache.findEntry(seen, "alice@EXAMPLE.COM"));
            assertNotNull(cache.findEntry(next, "alice@EXAMPLE.COM"));

            ReplayEntry old = entry(now - 6000L, 0);
            cache.addEntry("carol@EXAMPLE.COM", old);
            // An entry already six seconds old is not kept, even as the only one for its
            // principal.
            assertNull(cache.findEntry(old, "carol@EXAMPLE.COM"));
        } finally {
            ReplayCache.windowTime = window;
        }
    }

    @Test
    public void entriesOlderThanTheNewestAreKept() {
        ReplayCache cache = new ReplayCache();
        long now = System.currentTimeMillis();
        cache.addEntry("alice@EXAMPLE.COM", entry(now, 7));
        cache.addEntry("alice@EXAMPLE.COM", entry(now, 3));
        cache.addEntry("alice@EXAMPLE.COM", entry(now - 1000L, 0));
        // Entries added later with the same or an earlier time all remain; only age beyond the
        // window removes them.
        assertNotNull(cache.findEntry(entry(now, 3), "alice@EXAMPLE.COM"));
        assertNotNull(cache.findEntry(entry(now - 1000L, 0), "alice@EXAMPLE.COM"));
    }

    private static ReplayEntry entry(long timestamp, int usec) {
        ReplayEntry entry = new ReplayEntry();
        entry.timestamp = timestamp;
        entry.usec = usec;
        return entry;
    }
}
