/*
 * Holds a keytab's entries in memory and reads them through KeyTabReader, which appends straight
 * to the package-visible entries list. Lookups match entries against a service principal. Adding
 * replaces an entry with the same service, key type and version number, and deleting filters by
 * type and version. Changes stay in memory until save rewrites the whole file in the 0x0502
 * layout, so a file read in the older layout is written back in the newer one.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.DesKeyParity;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A keytab: the keys of services, held in a file of the MIT keytab format.
 * The file named by KRB5_KTNAME, else by libdefaults default_keytab_name, else /etc/krb5.keytab is the default one.
 */
public class KeyTab {

    /**
     * Version markers stored as the file's first two bytes; KeyTabReader accepts both, but save
     * writes only VERSION.
     */
    static final int VERSION = 0x0502;
    static final int VERSION_1 = 0x0501;

    // the key types made when the configuration names none
    private static final int[] DEFAULT_ETYPES = {18, 17};

    private final String name;
    /**
     * Filled by KeyTabReader in file order, and getEntry returns the first match in that order.
     */
    final List<KeyTabEntry> entries = new ArrayList<>();

    KeyTab(String name) {
        this.name = name;
    }

    /**
     * The default keytab, or null if its file does not exist.
     */
    public static KeyTab getInstance() throws IOException {
        String name = defaultName();
        // Unlike the other factories, a missing default file gives null rather than an empty
        // keytab.
        return new File(name).exists() ? getInstance(new File(name)) : null;
    }

    /**
     * The keytab of the file; empty if the file does not exist yet.
     */
    public static KeyTab getInstance(File file) throws IOException {
        try {
            return getInstance(file.getPath());
        } catch (RealmException e) {
            // RealmException from parsing principals is wrapped, so this overload throws only
            // IOException.
            throw new IOException(e.toString(), e);
        }
    }

    public static KeyTab getInstance(String name) throws IOException, RealmException {
        // The FILE: prefix is stripped first so that the existence check and the reader both use a
        // plain path. A missing file leaves the keytab empty, and save later creates it.
        KeyTab keyTab = new KeyTab(normalize(name));
        if (new File(keyTab.name).exists()) {
            try (KeyTabReader in = new KeyTabReader(new FileInputStream(keyTab.name))) {
                in.read(keyTab);
            }
        }
        return keyTab;
    }

    /**
     * A new, empty default keytab; save() writes it.
     */
    public static KeyTab create() {
        return new KeyTab(defaultName());
    }

    /**
     * The file name of a keytab name, which may begin with "FILE:".
     */
    public static String normalize(String name) {
        // The prefix match ignores case, so file: and File: are stripped too; other names and null
        // pass through unchanged.
        if (name != null && name.regionMatches(true, 0, "FILE:", 0, 5)) {
            return name.substring(5);
        }
        return name;
    }

    private static String defaultName() {
        // The environment variable is consulted first, and the configured name is read only when
        // it is unset; either value may carry the FILE: prefix.
        String name = System.getenv("KRB5_KTNAME");
        if (name == null) {
            try {
                name = Config.getInstance().getDefault("default_keytab_name", "libdefaults");
            } catch (KrbException e) {
                // no configuration: the built-in default serves
            }
        }
        return normalize(name != null ? name : "/etc/krb5.keytab");
    }

    public String tabName() {
        return name;
    }

    public KeyTabEntry[] getEntries() {
        // Returns a new array, so callers cannot reorder or grow the list through it.
        return entries.toArray(new KeyTabEntry[0]);
    }

    /**
     * The first entry of the service, or the first entry of all if service is null; null if there is none.
     */
    public KeyTabEntry getEntry(PrincipalName service) {
        for (KeyTabEntry entry : entries) {
            if (service == null || service.match(entry.getService())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The keys of the service, the highest version numbers first.
     */
    public EncryptionKey[] getAllKeys(PrincipalName service) {
        List<EncryptionKey> keys = new ArrayList<>();
        for (KeyTabEntry entry : entries) {
            // service is dereferenced for every entry, so unlike getEntry a null service is not
            // accepted; an empty keytab gives an empty array.
            if (service.match(entry.getService())) {
                keys.add(entry.getKey());
            }
        }
        // List.sort is stable, so keys with equal version numbers keep their file order. Versions
        // 3, 5 and 4 come out as 5, 4, 3.
        keys.sort(Comparator.comparing(EncryptionKey::getKeyVersionNumber).reversed());
        return keys.toArray(new EncryptionKey[0]);
    }

    /**
     * Adds a key of each configured type (libdefaults default_tkt_enctypes), made from the password or at random.
     * A kvno of -1 takes the one after the highest the service has.
     */
    public void addEntry(PrincipalName service, String password, int kvno, boolean randomKey) throws KrbException {
        // With no existing entries for the service the version starts at 1; with entries at
        // versions 2 and 4 it becomes 5.
        if (kvno == -1) {
            kvno = 1;
            for (KeyTabEntry entry : entries) {
                if (service.match(entry.getService())) {
                    kvno = Math.max(kvno, entry.getKey().getKeyVersionNumber() + 1);
                }
            }
        }
        // Each key type gets its own entry, all sharing the same version number and timestamp.
        int[] etypes = Config.getInstance().defaultEtype("default_tkt_enctypes");
        if (etypes == null || etypes.length == 0) {
            etypes = DEFAULT_ETYPES;
        }
        KerberosTime now = new KerberosTime(true);
        for (int etype : etypes) {
            byte[] key;
            if (randomKey) {
                // Random keys take the key size of their type, and for type 16 DesKeyParity then
                // sets the parity of each 8-byte block.
                key = Confounder.generate(EncryptionType.getInstance(etype).keySize());
                if (etype == 16) {
                    for (int i = 0; i < key.length; i += 8) {
                        DesKeyParity.setParity(key, i);
                    }
                }
            } else {
                // Password keys are derived from the password, the service's salt and the key
                // type.
                key = new EncryptionKey(password, service.getSalt(), etype).getBytes();
            }
            // Goes through the single-entry addEntry, so a key of the same type and version
            // already present is replaced rather than duplicated.
            addEntry(new KeyTabEntry(service, now, new EncryptionKey(key, etype, kvno)));
        }
    }

    /**
     * Adds the entry, in place of one of the same service, key type and version number.
     */
    public void addEntry(KeyTabEntry entry) {
        EncryptionKey key = entry.getKey();
        for (int i = 0; i < entries.size(); i++) {
            EncryptionKey old = entries.get(i).getKey();
            if (entry.getService().equals(entries.get(i).getService()) && old.getEType() == key.getEType()
                    && old.getKeyVersionNumber().equals(key.getKeyVersionNumber())) {
                // A replacement keeps the old entry's position in the list; if nothing matches,
                // the entry is appended at the end.
                entries.set(i, entry);
                return;
            }
        }
        entries.add(entry);
    }

    /**
     * Deletes the entries of the service with the key type (-1: all types) and version number (-1: all versions;
     * -2: all but the highest of each key type).
     */
    public void deleteEntries(PrincipalName service, int etype, int kvno) {
        List<KeyTabEntry> deleted = new ArrayList<>();
        for (KeyTabEntry entry : entries) {
            EncryptionKey key = entry.getKey();
            // Entries of other services, and of other key types when a type is named, are never
            // deleted.
            if (!service.match(entry.getService()) || (etype != -1 && key.getEType() != etype)) {
                continue;
            }
            if (kvno == -1 || key.getKeyVersionNumber() == kvno) {
                deleted.add(entry);
            } else if (kvno == -2) {
                for (KeyTabEntry other : entries) {
                    if (service.match(other.getService()) && other.getKey().getEType() == key.getEType()
                            && other.getKey().getKeyVersionNumber() > key.getKeyVersionNumber()) {
                        deleted.add(entry);
                        break;
                    }
                }
            }
        }
        // Entries are collected first and removed afterwards, because removing while iterating
        // over the list would throw ConcurrentModificationException.
        entries.removeAll(deleted);
    }

    /**
     * Writes the keytab to its file (version 0x0502).
     */
    public void save() throws IOException {
        // FileOutputStream truncates the file, so entries deleted in memory, and any holes,
        // disappear from it.
        try (Krb5OutputStream out = new Krb5OutputStream(new FileOutputStream(name))) {
            out.writeShort(VERSION);
            for (KeyTabEntry entry : entries) {
                PrincipalName service = entry.getService();
                String[] names = service.getNameStrings();
                byte[] realm = service.getRealmString().getBytes(StandardCharsets.UTF_8);
                byte[] key = entry.getKey().getBytes();
                int kvno = entry.getKey().getKeyVersionNumber();
                // The record size counts everything after the size field: the component count, the
                // realm, the name type, the timestamp, the one-byte version, the key type, the key
                // with its length and the trailing 32-bit version, plus 2 bytes and the encoded
                // bytes of each name component.
                int size = 2 + 2 + realm.length + 4 + 4 + 1 + 2 + 2 + key.length + 4;
                for (String component : names) {
                    size += 2 + component.getBytes(StandardCharsets.UTF_8).length;
                }
                out.writeInt(size);
                out.writeShort(names.length);
                writeData(out, realm);
                for (String component : names) {
                    writeData(out, component.getBytes(StandardCharsets.UTF_8));
                }
                out.writeInt(service.getNameType());
                // The timestamp is stored as whole seconds, so milliseconds are dropped.
                out.writeInt((int) (entry.getTimeStamp().getTime() / 1000));
                // The version is written twice: here in the one-byte field, and again at the end
                // of the record as 32 bits, which KeyTabReader prefers when it is non-zero.
                out.writeByte(kvno);
                out.writeShort(entry.getKey().getEType());
                writeData(out, key);
                out.writeInt(kvno);
            }
        }
    }

    // 16-bit length, then the bytes
    private static void writeData(Krb5OutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
    }
}
