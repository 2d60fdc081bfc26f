/*
 * Runs as a thread that wakes once per period and purges the registered replay caches. Caches
 * register by name through schedule. run copies the registrations under the cleaner's lock, looks
 * each cache up in ReplayCache.getCaches(), and purges it under the cache's own lock, so the
 * cleaner's lock is never held during a purge. A registration is dropped when its cache no longer
 * exists or when purge leaves the cache empty.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Purges the replay caches in the background: every period it drops the
 * Authenticators older than one period from the caches that registered,
 * until a cache is empty.
 */
class ReplayCleaner extends Thread {

    /** true when no cleaner thread runs and caches do not register */
    public boolean managed = false;

    private final long period;
    private final HashMap<String, Long> scheduled = new HashMap<String, Long>();

    ReplayCleaner (int seconds) {
        // Multiplied as a long, so a large seconds value does not overflow int arithmetic.
        this.period = seconds * 1000L;
    }

    synchronized void schedule (String cacheName, long currentTime) {
        // A repeated name replaces the stored time, which run later uses to tell a new
        // registration from the one it copied.
        scheduled.put(cacheName, Long.valueOf(currentTime));
    }

    @Override
    public void run () {
        while (true) {
            try {
                // The sleep comes first, so a cache is first purged one full period after it
                // registers; an interrupt ends the thread.
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            HashMap<String, Long> names;
            synchronized (this) {
                names = new HashMap<String, Long>(scheduled);
            }
            for (Map.Entry<String, Long> entry : names.entrySet()) {
                ReplayCache cache;
                synchronized (ReplayCache.getCaches()) {
                    cache = (ReplayCache) ReplayCache.getCaches().get(entry.getKey());
                }
                // Example: with a period of 300000 ms and the clock at 1000000 ms, the
                // Authenticators whose time is before 700000 ms are removed.
                if (cache == null || purge(cache, System.currentTimeMillis() - period)) {
                    synchronized (this) {
                        // keep a cache that registered again meanwhile
                        scheduled.remove(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    // Returns true when the cache holds no Authenticator any more.
    private boolean purge (ReplayCache cache, long limit) {
        int purged = 0;
        boolean empty = true;
        synchronized (cache) {
            // Buckets are changed in place under the cache's lock; a bucket emptied here is set to
            // null, and null buckets are skipped.
            HashMap[] buckets = ReplayCache.getBuckets(cache);
            for (int i = 0; i < buckets.length; i++) {
                if (buckets[i] == null) {
                    continue;
                }
                for (Iterator it = buckets[i].values().iterator(); it.hasNext(); ) {
                    if (((Authenticator) it.next()).getTime().getTime() < limit) {
                        it.remove();
                        purged++;
                    }
                }
                if (buckets[i].isEmpty()) {
                    buckets[i] = null;
                } else {
                    empty = false;
                }
            }
        }
        // Logged after the lock is released; purged counts the Authenticators removed in this
        // pass.
        ReplayCache.getDebug().out(4, cache.getName() + " " + purged);
        return empty;
    }
}
