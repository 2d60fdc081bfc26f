/*
 * Checks which Authenticator fields the replay cache treats as identity. A second authenticator
 * with the same client, ctime and cusec counts as a replay. One differing only in cusec does not,
 * even with an equal sequence number. The cache's clock is set to the same instant as the
 * authenticators, so every entry is judged against that time.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import org.junit.Test;

public class ReplayCacheKeyTest {

    /**
     * Builds an Authenticator with only realm, client, cusec, ctime and sequence number set; every
     * other field is null.
     */
    private static Authenticator authenticator(String client, long ctime, int cusec, int seq) throws Exception {
        return new Authenticator(new Realm("TEST.REALM"), new PrincipalName(client), null,
                cusec, new KerberosTime(ctime), null, Integer.valueOf(seq), null);
    }

    @Test
    public void replayIsSameClientTimeAndMicroseconds() throws Exception {
        ReplayCache cache = ReplayCache.getInstance("mechctx-replay");
        long now = System.currentTimeMillis();
        cache.setCurrentTime(new KerberosTime(now));

        Authenticator first = authenticator("user", now, 5, 1);
        // The first sighting is recorded and is not a replay; the next check depends on this
        // entry.
        assertFalse(cache.checkReplay(first));
        assertTrue(cache.checkReplay(authenticator("user", now, 5, 1)));
        assertFalse(cache.checkReplay(authenticator("user", now, 6, 1)));
    }
}
