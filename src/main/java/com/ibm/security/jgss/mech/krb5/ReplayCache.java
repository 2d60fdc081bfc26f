package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

/**
 * A named cache of recently seen Authenticators, used to detect replays.
 * Authenticators are kept in time buckets of bucketWidth milliseconds;
 * buckets that fall out of the time window are expired.
 */
class ReplayCache {

    private final static String[] strings;
    static {
        String[] t = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        for (int n = 0; n < t.length; n++) {
            t[n] = fromXorChars(toXorChars(t[n]));
        }
        strings = t;
    }

    private static final HashMap caches = new HashMap();
    private String name = null;

    private int bucketCount;       // Number of hash buckets in cache
    private HashMap[] buckets;     // The actual hash buckets

    private long startTime;        // Time at which the first bucket was started
    private int bucketWidth;    // The amount of time (in milliseconds)
    // stored in each bucket.
    private int purgeThreshold; // Milliseconds of Authenticators held
    // before buckets are expired.
    private int bucketOffset;        // Offset pointing to position int hash
    // buckets of the first bucket

    private long currentTime;       // The current time

    private static int lifetimeSeconds; // Read from the Kerberos configuration,
    // 300 seconds when not set.

    private static Debug debug = new Debug(); // To store the Debug object
    /**
     * The ReplayCleaner
     */
    private static ReplayCleaner cleaner;
    static {
        try {
            Config cfg = Config.getInstance();
            lifetimeSeconds = cfg.getDefaultIntValue(fromXorChars(toXorChars("")),
                    fromXorChars(toXorChars("")));
            if (lifetimeSeconds == Integer.MIN_VALUE) {
                lifetimeSeconds = 300;
            }
        } catch (KrbException e) {
            lifetimeSeconds = 300;
        }

        // Create the ReplayCleaner
        boolean managedExecution = false;
        try {
            managedExecution = ((Boolean) AccessController.doPrivileged(new BooleanPropertyAction())).booleanValue();
        } catch (Exception e) {
        }
        cleaner = new ReplayCleaner(lifetimeSeconds*2);

        if (!managedExecution) {
            cleaner.setPriority(Thread.currentThread().getPriority() - 1);
            cleaner.setDaemon(true);
            cleaner.start();
        } else {
            // No cleaner thread is started; caches do not register with it.
            cleaner.managed = true;
        }
    }

    private ReplayCache (String cacheName) {
        this.name = cacheName;
        this.bucketOffset = 0;

        // Expire buckets once two bucket widths have been used.
        this.purgeThreshold = 10000;
        this.bucketWidth = 5000;

        // Round the bucket count up.
        this.bucketCount = (lifetimeSeconds * 2000 / bucketWidth + 2);
        if ((lifetimeSeconds * 2000.0 / bucketWidth + 2.0) > bucketCount)
        {
            this.bucketCount = bucketCount+1;
        }

        this.buckets = new HashMap[bucketCount];
        caches.put(cacheName,this);
        debug.out(4, strings[0] + bucketCount);
    }

    static ReplayCache getInstance (String cacheName) throws GSSException {
        if (cacheName == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5]);
        ReplayCache cache = (ReplayCache) caches.get(cacheName);

        if (cache == null) {
            cache = new ReplayCache(cacheName);
        }
        return cache;
    }

    void setCurrentTime (KerberosTime ktime) {
        currentTime = ktime.getTime();
    }

    /**
     * Checks whether an equal Authenticator is already in the cache, and
     * adds the Authenticator when no entry with its key exists.
     *
     * @param authenticator the Authenticator to check
     *
     * @return true if an Authenticator with the same key and the same
     * encoding is already in the cache, false otherwise.
     */
    boolean checkReplay (Authenticator authenticator) throws GSSException {
        debug.out(4, strings[6] + authenticator.getTime().getTime() + strings[11] + currentTime);
        if (authenticator == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7]);
        if (!cleaner.managed)
            registerCleaner();

        if (startTime == 0) {
            // First Authenticator seen by this cache
            this.startTime = currentTime - (lifetimeSeconds * 1000);
            debug.out(4, strings[9] + startTime);
            this.bucketOffset = 0;
            int bucket = bucketIndex(authenticator.getTime().getTime() -
                    this.startTime);
            debug.out(4, strings[17] + String.valueOf(authenticator.getTime().getTime()) +
                    strings[8] + String.valueOf(bucket));
            buckets[bucket] = new HashMap();
            buckets[bucket].put(new AuthenticatorKey(this, authenticator), authenticator);
            return false;
        }

        long timeBucketsUsed = (currentTime - (lifetimeSeconds * 1000)) -
                startTime;
        debug.out(4, strings[12] + timeBucketsUsed +
                strings[13] + (timeBucketsUsed / bucketWidth));
        // The buckets need to be expired if the windows is too wide.
        if (timeBucketsUsed >= purgeThreshold) {
            expireBuckets((int) (timeBucketsUsed / bucketWidth));
        }

        debug.out(4, strings[10] + authenticator.getTime().getTime());

        // Find the bucket that the authenticator would be stored in.
        long timeOffset  = authenticator.getTime().getTime() -
                startTime;
        int bucket = bucketIndex(timeOffset);
        AuthenticatorKey key = new AuthenticatorKey(this, authenticator);

        debug.out(4, strings[15] + bucket + strings[14] + timeOffset);

        if (this.buckets[bucket] != null) {

            if (this.buckets[bucket].containsKey(key)) {
                debug.out(4, strings[16] + key);
                Authenticator oldAuth =
                        (Authenticator)this.buckets[bucket].get(key);
                byte[] oldAuthBytes = null;
                byte[] newAuthBytes = null;
                try {
                    oldAuthBytes = oldAuth.asn1Encode();
                    newAuthBytes = authenticator.asn1Encode();
                } catch (Asn1Exception e) {
                } catch (IOException ie) {}

                if (Arrays.equals(oldAuthBytes, newAuthBytes))
                    {
                    debug.out(4, strings[16] + key);
                    return true;
                }
                return false;
            } else {
                this.buckets[bucket].put(key, authenticator);
                return false;
            }
        } else {
            this.buckets[bucket] = new HashMap();
            this.buckets[bucket].put(key, authenticator);
            return false;
        }
    }

    String getName () {
        return name;
    }

    private int bucketIndex (long timeOffset) {
        long index = (timeOffset / bucketWidth + bucketOffset) %
                bucketCount;
        if (index < 0) {
            index += bucketCount;
        }
        return (int) index;
    }

    private void registerCleaner () {
        // Hand this cache's name and current time to the cleaner
        cleaner.schedule(name, currentTime);
    }

    private void expireBuckets (int needToExpire) {
        int count;

        if (needToExpire >= bucketCount) {
            count = bucketCount;
        } else {
            count = needToExpire;
        }

        for (int j = 0;j < count; j++) {
            int bucket = (bucketOffset + j) % bucketCount;

            if (this.buckets[bucket] != null) {
                debug.out(4, strings[2] + bucket + "");
                this.buckets[bucket].clear();
                this.buckets[bucket] = null;
            }
        }

        if (needToExpire >= bucketCount) {
            this.startTime = currentTime - (lifetimeSeconds * 1000);
            this.bucketOffset = 0;
            debug.out(4, strings[4] + this.startTime);
        } else {
            this.startTime += count * bucketWidth;
            bucketOffset = (bucketOffset + count) % bucketCount;
            debug.out(4, strings[1] +
                    bucketOffset + strings[3] + startTime);
        }
    }

    static Debug getDebug () {
        return debug;
    }

    static HashMap getCaches () {
        return caches;
    }

    static HashMap[] getBuckets (ReplayCache cache) {
        return cache.buckets;
    }

    private static char[] toXorChars(String s) {
        char c[] = s.toCharArray();
        if (c.length == 1) {
            c[0]^=48;
        }
        return c;
    }

    private static String fromXorChars(char c[]) {
        for (int j = 0; j < c.length; j++) {
            c[j]^=((j%5==0) ?6
                  :(j%5==1) ?25
                  :(j%5==2) ?82
                  :(j%5==3) ?101
                  :48);
        }
        return new String(c).intern();
    }
}
