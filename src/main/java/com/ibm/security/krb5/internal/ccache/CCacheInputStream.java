/*
 * Reads the parts of a credentials cache file in the order the file holds them. readVersion must
 * come first, because the version it stores decides the byte order and the field layout used by
 * every later read. Integers pass through readInt and readShort, which undo host byte order for
 * the old versions. Principals, byte blocks, times and whole entries are built on top of these
 * reads.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.Krb5InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Reads an MIT file credentials cache, versions 0x0501 to 0x0504. The base class
 * keeps the version read by readVersion() in lastShort. Versions 0x0501 and 0x0502
 * hold their numbers in the byte order of the host.
 */
public class CCacheInputStream extends Krb5InputStream implements FileCacheConstants {

    public CCacheInputStream(InputStream is) {
        super(is);
    }

    public int readVersion() throws IOException {
        // Stores the version in lastShort, which every later layout and byte-order decision reads.
        return readAndStoreShort();
    }

    public int readInt() throws IOException {
        int num = super.readInt();
        // Example: on a little-endian host, a version 0x0502 file holding bytes 01 00 00 00 gives
        // 0x01000000 from the base read, which is reversed to 1.
        return hostOrder() ? Integer.reverseBytes(num) : num;
    }

    public int readShort() throws IOException {
        int num = super.readShort();
        // Swaps the two bytes of the 16-bit value, so 0x0100 becomes 0x0001.
        return hostOrder() ? (num >>> 8) | ((num & 0xFF) << 8) : num;
    }

    private boolean hostOrder() {
        // Only versions below 0x0503 on little-endian hosts need swapping; on big-endian hosts the
        // reads already match.
        return lastShort < KRB5_FCC_FVNO_3 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    public CacheTag readTag() throws IOException {
        CacheTag tag = new CacheTag(readShort());
        skipNBytes(tag.length);    // the tags: none is used
        return tag;
    }

    public PrincipalName readPrincipal() throws IOException, KrbException {
        int type = PrincipalName.KRB_NT_UNKNOWN;
        // Version 0x0501 stores no name type, so its principals keep KRB_NT_UNKNOWN.
        if (lastShort != KRB5_FCC_FVNO_1) {
            type = readInt();
        }
        int count = readInt();
        if (lastShort == KRB5_FCC_FVNO_1) {
            count--;    // version 1 counts the realm as a component
        }
        String realm = readString();
        // A count of zero gives a name with no components.
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = readString();
        }
        PrincipalName principal = new PrincipalName(names, type);
        if (realm != null) {
            principal.setRealm(realm);    // MIT writes tickets got by referral with an empty realm
        }
        return principal;
    }

    /**
     * Reads one entry; a configuration entry, which holds no ticket, or one whose service
     * has no realm gives null.
     */
    public Credentials readCredentials() throws IOException, KrbException {
        PrincipalName client = readPrincipal();
        PrincipalName server = readPrincipal();
        int eType = readShort();
        if (lastShort == KRB5_FCC_FVNO_3) {
            readShort();    // version 3 writes the key type twice
        }
        byte[] key = readLengthPrefixedBytes();
        KerberosTime authTime = readTime();
        KerberosTime startTime = readTime();
        KerberosTime endTime = readTime();
        KerberosTime renewTill = readTime();
        boolean isEncInSKey = read() != 0;
        int bits = readInt();
        // Example: bits 0x50000000 set flags[1] and flags[3], the forwardable and proxiable flags
        // that TicketFlags.match checks.
        boolean[] flags = new boolean[32];
        for (int i = 0; i < 32; i++) {
            flags[i] = (bits & (1 << (31 - i))) != 0;   // bit 0 is the most significant
        }
        // Addresses and authorization entries share one layout: a 16-bit type followed by a
        // length-prefixed block.
        HostAddress[] addresses = new HostAddress[readInt()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new HostAddress(readShort(), readLengthPrefixedBytes());
        }
        AuthorizationDataEntry[] entries = new AuthorizationDataEntry[readInt()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new AuthorizationDataEntry(readShort(), readLengthPrefixedBytes());
        }
        byte[] ticket = readLengthPrefixedBytes();
        byte[] secondTicket = readLengthPrefixedBytes();
        // Every field is read before this check, so a skipped entry still leaves the stream at the
        // start of the next one.
        if (server.getRealm() == null || CONF_REALM.equals(server.getRealmString())) {
            return null;
        }
        // Empty address and authorization lists become null. No second ticket is built when
        // readLengthPrefixedBytes gives null.
        return new Credentials(client, server, new EncryptionKey(eType, key), authTime, startTime, endTime, renewTill,
                isEncInSKey, new TicketFlags(flags),
                addresses.length == 0 ? null : new HostAddresses(addresses),
                entries.length == 0 ? null : new AuthorizationData(entries),
                new Ticket(ticket), secondTicket == null ? null : new Ticket(secondTicket));
    }

    // seconds since the epoch, unsigned; 0 is no time
    private KerberosTime readTime() throws IOException {
        // Masking keeps the value unsigned, so 0xFFFFFFFF reads as 4294967295 seconds rather than
        // -1. The multiplication by 1000 to milliseconds is done in long arithmetic.
        long seconds = readInt() & 0xFFFFFFFFL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }
}
