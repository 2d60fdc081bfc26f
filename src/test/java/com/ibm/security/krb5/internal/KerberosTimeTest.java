package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class KerberosTimeTest {

    // 2024-01-02T03:04:05.678Z
    private static final long TIME = 1704164645678L;

    @After
    public void dropConfig() throws Exception {
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    @Test
    public void encodesGeneralizedTimeWithoutFraction() throws Exception {
        KerberosTime time = new KerberosTime(TIME);
        assertEquals(678000, time.getMicroSeconds());
        byte[] der = time.asn1Encode();
        assertArrayEquals(("\u0018\u000f20240102030405Z").getBytes(StandardCharsets.US_ASCII), der);

        KerberosTime decoded = new KerberosTime(new DerValue(der));
        assertEquals(TIME - 678, decoded.getTime());
        assertFalse(decoded.equals(time));
        assertTrue(time.greaterThan(decoded));
        // the microseconds come from the message's own field
        decoded.setMicroSeconds(678901);
        assertEquals(TIME, decoded.getTime());
        assertEquals(678901, decoded.getMicroSeconds());
        assertTrue(decoded.greaterThan(time));

        // [5] KerberosTime, as a message holds it
        byte[] tagged = new byte[der.length + 2];
        tagged[0] = (byte) 0xA5;
        tagged[1] = (byte) der.length;
        System.arraycopy(der, 0, tagged, 2, der.length);
        assertEquals(TIME - 678, KerberosTime.parse(new DerInputStream(tagged), (byte) 5, false).getTime());
        assertEquals(null, KerberosTime.parse(new DerInputStream(tagged), (byte) 6, true));

        for (String bad : new String[] { "20240102030405.6Z", "20240102030405", "2024010203040xZ" }) {
            try {
                new KerberosTime(new DerValue(DerValue.tag_GeneralizedTime, bad.getBytes(StandardCharsets.US_ASCII)));
                fail(bad);
            } catch (Asn1Exception e) {
                assertEquals(908, e.returnCode());
            }
        }
    }

    @Test
    public void clockSkewDefaultsToFiveMinutesAndFollowsTheConfiguration() throws Exception {
        System.setProperty("java.security.krb5.conf", "/nonexistent/krb5.conf");
        Config.refresh();
        long now = System.currentTimeMillis();
        assertTrue(new KerberosTime(now - 290000L).inClockSkew());
        assertFalse(new KerberosTime(now + 310000L).inClockSkew());
        assertTrue(new KerberosTime(now + 310000L).greaterThanWRTClockSkew(new KerberosTime(now)));
        assertFalse(new KerberosTime(now + 290000L).greaterThanWRTClockSkew(new KerberosTime(now)));

        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), "[libdefaults]\n clockskew = 60\n".getBytes());
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
        assertFalse(new KerberosTime(now - 90000L).inClockSkew());
        assertTrue(new KerberosTime(now + 90000L).greaterThanWRTClockSkew(new KerberosTime(now)));
    }
}
