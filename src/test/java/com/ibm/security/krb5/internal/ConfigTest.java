/*
 * Drives Config from small krb5.conf texts. useConfig writes a temporary file, points
 * java.security.krb5.conf at it and calls Config.refresh, which rebuilds the instance that
 * getInstance and Realm read. The tests check section-scoped lookups, defaults for absent keys,
 * enctype lists and repeated kdc entries, and that malformed files fail on refresh. They also
 * check how Realm.getRealmsList builds a cross-realm path from [capaths] or, lacking that, from
 * the dot hierarchy of the realm names.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {

    /**
     * The refresh is what makes the new file take effect; for a malformed text it is also where
     * KrbException is thrown.
     */
    private static void useConfig(String text) throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), text.getBytes());
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
    }

    /**
     * Clearing the property and refreshing means later tests do not read this test's file.
     */
    @After
    public void dropConfig() throws Exception {
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    @Test
    public void readsLibdefaultsRealmsAndDomainRealm() throws Exception {
        // Keys are indented with tabs, the '#' line is skipped, and EXAMPLE.COM lists kdc twice
        // around an admin_server entry.
        useConfig("# comment\n"
                + "[libdefaults]\n"
                + "\tdefault_realm = EXAMPLE.COM\n"
                + "\tdns_lookup_realm = true\n"
                + "\tdefault_tkt_enctypes = aes256-cts-hmac-sha1-96 rc4-hmac des3-cbc-sha1,aes128-cts-hmac-sha1-96\n"
                + "\tkdc_timesync = 1\n"
                + "[realms]\n"
                + "\tEXAMPLE.COM = {\n"
                + "\t\tkdc = 127.0.0.1:18888\n"
                + "\t\tadmin_server = 127.0.0.1\n"
                + "\t\tkdc = localhost\n"
                + "\t}\n"
                + "[domain_realm]\n"
                + "\t.example.com = EXAMPLE.COM\n");
        Config config = Config.getInstance();
        assertEquals("EXAMPLE.COM", config.getDefaultRealm());
        // An integer value parses. An absent key, or a value that is not a number like
        // default_realm, yields Integer.MIN_VALUE instead of throwing.
        assertEquals(1, config.getDefaultIntValue("kdc_timesync", "libdefaults"));
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("clockskew", "libdefaults"));
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("default_realm", "libdefaults"));
        // Lookups are scoped to the named section, so a libdefaults key is not found under realms.
        assertNull(config.getDefault("default_realm", "realms"));
        assertEquals("EXAMPLE.COM", config.getDefault(".example.com", "domain_realm"));
        // dns_lookup_realm = true turns useDNS_Realm on; with no addresses key, useAddresses is
        // false.
        assertTrue(config.useDNS_Realm());
        assertFalse(config.useAddresses());
        // The list mixes spaces and commas. Its names map in order to 18, 16 and 17, and rc4-hmac
        // adds no entry, so four names give three numbers; an absent key gives null.
        assertArrayEquals(new int[] { 18, 16, 17 }, config.defaultEtype("default_tkt_enctypes"));
        assertNull(config.defaultEtype("default_tgs_enctypes"));
        // Both kdc values come back in file order with the port kept, and admin_server is not
        // among them.
        assertArrayEquals(new String[] { "127.0.0.1:18888", "localhost" }, config.getKDCList("EXAMPLE.COM"));

        // resetDefaultRealm alters the instance that a later getInstance returns, until refresh
        // rereads the file.
        config.resetDefaultRealm("OTHER.COM");
        assertEquals("OTHER.COM", Config.getInstance().getDefaultRealm());
        Config.refresh();
        assertEquals("EXAMPLE.COM", Config.getInstance().getDefaultRealm());

        // A missing file is not an error: refresh succeeds and there is no default realm.
        System.setProperty("java.security.krb5.conf", "/nonexistent/krb5.conf");
        Config.refresh();
        assertNull(Config.getInstance().getDefaultRealm());

        // Each text is malformed in its own way: a key before any section header, a realm entry
        // with no '=', and a closing brace with nothing open. useConfig must throw KrbException
        // for each of them.
        for (String bad : new String[] { "default_realm = A\n", "[realms]\n A = {\n kdc\n }\n", "[realms]\n }\n" }) {
            try {
                useConfig(bad);
                fail(bad);
            } catch (KrbException e) {
                // malformed
            }
        }
    }

    @Test
    public void realmsListWalksCapathsElseTheHierarchy() throws Exception {
        // NIKE.NCSA.UIUC.EDU appears twice, so its two intermediate realms accumulate in file
        // order, while '.' marks a direct path.
        useConfig("[capaths]\n"
                + "\tANL.GOV = {\n"
                + "\t\tTEST.ANL.GOV = .\n"
                + "\t\tNIKE.NCSA.UIUC.EDU = ES.NET\n"
                + "\t\tNIKE.NCSA.UIUC.EDU = NERSC.GOV\n"
                + "\t}\n");
        // The path starts at the client realm and follows the listed intermediates; the server
        // realm itself is not included.
        assertArrayEquals(new String[] { "ANL.GOV", "ES.NET", "NERSC.GOV" },
                Realm.getRealmsList("ANL.GOV", "NIKE.NCSA.UIUC.EDU"));
        // '.' adds no intermediate, which leaves only the client realm.
        assertArrayEquals(new String[] { "ANL.GOV" }, Realm.getRealmsList("ANL.GOV", "TEST.ANL.GOV"));

        // up to the common suffix, then down, the server realm left out
        assertArrayEquals(new String[] { "ENG.EAST.EXAMPLE.COM", "EAST.EXAMPLE.COM", "EXAMPLE.COM", "WEST.EXAMPLE.COM" },
                Realm.getRealmsList("ENG.EAST.EXAMPLE.COM", "SALES.WEST.EXAMPLE.COM"));
        // Client below server, server below client, and realms with no shared suffix each give
        // only the client realm.
        assertArrayEquals(new String[] { "SUB.EXAMPLE.COM" }, Realm.getRealmsList("SUB.EXAMPLE.COM", "EXAMPLE.COM"));
        assertArrayEquals(new String[] { "EXAMPLE.COM" }, Realm.getRealmsList("EXAMPLE.COM", "A.EXAMPLE.COM"));
        assertArrayEquals(new String[] { "EXAMPLE.COM" }, Realm.getRealmsList("EXAMPLE.COM", "EXAMPLE.ORG"));
    }
}
