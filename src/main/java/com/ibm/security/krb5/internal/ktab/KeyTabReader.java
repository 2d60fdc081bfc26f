/*
 * Parses keytab records from a stream into a KeyTab, either for KeyTab.getInstance or on its own
 * through getEntry and getAllKeys. Those two parse the stream once, on first use, and answer later
 * calls from the cached result. After the 16-bit version, each record is a signed 32-bit size
 * followed by the principal, timestamp, key version, key type and key. The version decides the
 * byte order of everything after it and how the principal is laid out.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.Krb5InputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads an MIT keytab file: version 0x0502 in network byte order, or 0x0501 in host byte order,
 * whose component count includes the realm and whose principals carry no name type.
 */
public class KeyTabReader extends Krb5InputStream {

    private KeyTab keyTab;
    /**
     * Set by read from the file version; when true, int16 and int32 reverse the bytes of every
     * value read after the version.
     */
    private boolean swap;

    public KeyTabReader(InputStream in) {
        super(in);
    }

    /**
     * The first entry of the service, or the first entry of all if service is null.
     */
    public KeyTabEntry getEntry(PrincipalName service) throws IOException, KrbException {
        return readKeyTab().getEntry(service);
    }

    public EncryptionKey[] getAllKeys(PrincipalName service) throws IOException, KrbException {
        return readKeyTab().getAllKeys(service);
    }

    private KeyTab readKeyTab() throws IOException, RealmException {
        if (keyTab == null) {
            // A null name is fine here because this keytab is only searched, never saved.
            keyTab = new KeyTab(null);
            read(keyTab);
        }
        return keyTab;
    }

    /**
     * Adds the entries of the file to the keytab.
     */
    void read(KeyTab keyTab) throws IOException, RealmException {
        int version = readShort();
        if (version != KeyTab.VERSION && version != KeyTab.VERSION_1) {
            throw new IOException("keytab version " + Integer.toHexString(version));
        }
        // The version itself is read in network order. Only the older layout is in host order, so
        // its values are swapped when this host is little-endian.
        swap = version == KeyTab.VERSION_1 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        int size;
        // A size of zero, or no more available data, ends the list.
        while (available() > 0 && (size = int32()) != 0) {
            if (size < 0) {
                skipNBytes(-size);      // a hole left by a deleted entry
                continue;
            }
            int count = int16();
            if (version == KeyTab.VERSION_1) {
                // The older layout counts the realm among the components, so one is taken off to
                // leave only the name components.
                count--;
            }
            byte[] realm = readData();
            // left tracks the bytes of this record not yet consumed. It is size minus the 2-byte
            // count and the realm with its 2-byte length, so a 30-byte record with an 11-byte
            // realm leaves 30 - 4 - 11 = 15.
            int left = size - 4 - realm.length;
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] name = readData();
                names[i] = new String(name, StandardCharsets.UTF_8);
                left -= 2 + name.length;
            }
            int type = PrincipalName.KRB_NT_UNKNOWN;
            if (version == KeyTab.VERSION) {
                type = int32();
                left -= 4;
            }
            PrincipalName service = new PrincipalName(names, type);
            service.setRealm(new String(realm, StandardCharsets.UTF_8));
            // The stored seconds are read as unsigned 32 bits, so values past 2^31 stay positive,
            // and are then converted to milliseconds.
            KerberosTime timeStamp = new KerberosTime((int32() & 0xFFFFFFFFL) * 1000);
            // The one-byte version number, 0 to 255.
            int kvno = read();
            int etype = int16();
            byte[] key = readData();
            left -= 4 + 1 + 2 + 2 + key.length;
            // Only a record with at least 4 bytes left holds the 32-bit version, and a zero there
            // leaves the one-byte value in force.
            if (left >= 4) {
                int kvno32 = int32();   // the full version number, if the writer knew it
                left -= 4;
                if (kvno32 != 0) {
                    kvno = kvno32;
                }
            }
            // Padding after the known fields is skipped so that the next size is read at the right
            // offset.
            skipNBytes(left);
            keyTab.entries.add(new KeyTabEntry(service, timeStamp, new EncryptionKey(key, etype, kvno)));
        }
    }

    private int int16() throws IOException {
        int value = readShort();
        // Reversing the 16-bit value and masking gives an unsigned result in the host-order
        // layout.
        return swap ? Short.reverseBytes((short) value) & 0xFFFF : value;
    }

    private int int32() throws IOException {
        int value = readInt();
        return swap ? Integer.reverseBytes(value) : value;
    }

    // 16-bit length, then the bytes
    private byte[] readData() throws IOException {
        int length = int16();
        byte[] data = readNBytes(length);
        // A short read means the record runs past the end of the stream.
        if (data.length != length) {
            throw new EOFException();
        }
        return data;
    }
}
