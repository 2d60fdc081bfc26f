/*
 * Drives KeyTab's entry list in memory: keyTab() fills a keytab from "principal etype kvno"
 * strings, and entries() renders it back in that form for comparison. Adding keys by password
 * relies on a temporary krb5 configuration that Config.refresh() loads, and that configuration is
 * restored afterwards. Other checks cover deletion by type, by version and of old versions, lookup
 * of the first entry, and the ordering of all keys of a principal.
 */
package com.ibm.security.krb5.internal.ktab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The keytab's entries in memory (its file streams cannot load: their static blocks read a blank property).
 */
public class KeyTabEntriesTest {

    /**
     * The system property holding the path of the krb5 configuration; it is pointed at a temporary
     * file and then put back as it was.
     */
    private static final String CONF = "java.security.krb5.conf";

    private static KeyTab keyTab(String... entries) throws Exception {
        // A keytab for a file that does not exist holds exactly the entries added below.
        KeyTab keyTab = KeyTab.getInstance(new File("no-such.keytab"));
        for (String entry : entries) {
            String[] parts = entry.split(" ");
            // The key is one byte taken from the spec string's hash, which only keeps keys
            // distinct; the etype and version come from the second and third words.
            keyTab.addEntry(new KeyTabEntry(new PrincipalName(parts[0]), new KerberosTime(0L),
                new EncryptionKey(new byte[] {(byte) entry.hashCode()}, Integer.parseInt(parts[1]), Integer.valueOf(parts[2]))));
        }
        return keyTab;
    }

    private static List<String> entries(KeyTab keyTab) {
        List<String> list = new ArrayList<>();
        for (KeyTabEntry entry : keyTab.getEntries()) {
            list.add(entry.getService() + " " + entry.getKey().getEType() + " " + entry.getKey().getKeyVersionNumber());
        }
        return list;
    }

    @Test
    public void addTakesNextVersionAndReplacesSameVersion() throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        // A single default ticket type, so each password-based add makes exactly one key, listed
        // as etype 16.
        Files.write(conf.toPath(), "[libdefaults]\ndefault_tkt_enctypes = des3-cbc-sha1\n".getBytes());
        String saved = System.getProperty(CONF);
        System.setProperty(CONF, conf.getPath());
        try {
            // Without a refresh, Config would keep the configuration it loaded earlier and ignore
            // the new path.
            Config.refresh();
            KeyTab keyTab = keyTab("svc/other@R 16 4");
            PrincipalName user = new PrincipalName("user@R");
            // Version -1 takes one more than the highest present, giving 1 and then 2; an explicit
            // 7 is appended; a second 7 replaces index 3 in place with other key bytes; a final -1
            // gives 8.
            keyTab.addEntry(user, null, -1, true);
            keyTab.addEntry(user, null, -1, true);
            keyTab.addEntry(user, null, 7, true);
            byte[] first = keyTab.getEntries()[3].getKey().getBytes();
            keyTab.addEntry(user, null, 7, true);
            keyTab.addEntry(user, null, -1, true);
            assertEquals(List.of("svc/other@R 16 4", "user@R 16 1", "user@R 16 2", "user@R 16 7", "user@R 16 8"),
                entries(keyTab));
            assertFalse(Arrays.equals(first, keyTab.getEntries()[3].getKey().getBytes()));
        } finally {
            if (saved == null) {
                System.clearProperty(CONF);
            } else {
                System.setProperty(CONF, saved);
            }
            // Refreshed again after restoring, so later code sees the original configuration.
            Config.refresh();
            conf.delete();
        }
    }

    @Test
    public void deleteByTypeVersionAndOld() throws Exception {
        String[] all = {"user@R 17 1", "user@R 18 1", "user@R 17 2", "user@R 18 3", "svc/h@R 17 1"};

        KeyTab keyTab = keyTab(all);
        // Type 17 with version -1 removes every type 17 key of user@R and leaves the other
        // principal alone.
        keyTab.deleteEntries(new PrincipalName("user@R"), 17, -1);
        assertEquals(List.of("user@R 18 1", "user@R 18 3", "svc/h@R 17 1"), entries(keyTab));

        keyTab = keyTab(all);
        // Version 1 with type -1 removes version 1 of every type.
        keyTab.deleteEntries(new PrincipalName("user@R"), -1, 1);
        assertEquals(List.of("user@R 17 2", "user@R 18 3", "svc/h@R 17 1"), entries(keyTab));

        keyTab = keyTab(all);
        // Version -2 keeps only the newest version of each type: type 17 keeps 2, type 18 keeps 3,
        // and both version 1 keys go.
        keyTab.deleteEntries(new PrincipalName("user@R"), -1, -2);
        assertEquals(List.of("user@R 17 2", "user@R 18 3", "svc/h@R 17 1"), entries(keyTab));
    }

    @Test
    public void entryAndKeysOfAService() throws Exception {
        // An empty keytab gives null; a filled one gives its first entry for a null name, or the
        // first entry of a matching principal.
        assertNull(keyTab().getEntry(null));

        KeyTab keyTab = keyTab("svc/h@R 17 1", "user@R 17 1", "user@R 18 1", "user@R 17 3", "user@R 17 2");
        assertSame(keyTab.getEntries()[0], keyTab.getEntry(null));
        assertSame(keyTab.getEntries()[1], keyTab.getEntry(new PrincipalName("user@R")));
        assertNull(keyTab.getEntry(new PrincipalName("user@OTHER")));

        EncryptionKey[] keys = keyTab.getAllKeys(new PrincipalName("user@R"));
        int[] versions = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            versions[i] = keys[i].getKeyVersionNumber();
        }
        // The four user keys come back newest version first, from an input order of 1, 1, 3, 2.
        assertArrayEquals(new int[] {3, 2, 1, 1}, versions);
        // With no version asked, the type 17 key found is the one of version 3.
        assertEquals(Integer.valueOf(3), EncryptionKey.findKey(17, null, keys).getKeyVersionNumber());
    }
}
