/*
 * Writes a credentials cache in the layout CCacheInputStream reads. The constructor writes the
 * version and, for 0x0504, an empty header; writePrincipal and writeCredentials then add the
 * principal and the entries. All numbers go through writeInt and writeShort, which use host byte
 * order for versions below 0x0503 on little-endian hosts, mirroring the reader.
 */
package com.ibm.security.krb5.internal.ccache;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;

/**
 * Writes an MIT file credentials cache. The base class keeps the version.
 * Versions 0x0501 and 0x0502 hold their numbers in the byte order of the host.
 */
public class CCacheOutputStream extends Krb5OutputStream implements FileCacheConstants {

    public CCacheOutputStream(OutputStream os, int version) throws IOException {
        super(os, version);
        // The version itself is written big-endian without swapping, because the reader has to get
        // it before it knows the byte order.
        writeInt16(version);
        if (version == KRB5_FCC_FVNO_4) {
            // Matches readTag, which reads this length and skips that many bytes.
            writeShort(0); // a header without tags
        }
    }

    public void write32(int num) throws IOException {
        writeInt(num);
    }

    public void writeInt(int num) throws IOException {
        writeInt32(hostOrder() ? Integer.reverseBytes(num) : num);
    }

    public void writeShort(int num) throws IOException {
        // Only the low 16 bits are kept and swapped, so 0x1234 is written as 0x3412.
        writeInt16(hostOrder() ? ((num >>> 8) & 0xFF) | ((num & 0xFF) << 8) : num);
    }

    private boolean hostOrder() {
        return version < KRB5_FCC_FVNO_3 && ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    public void writePrincipal(PrincipalName principal) throws IOException {
        String[] names = principal.getNameStrings();
        if (version == KRB5_FCC_FVNO_1) {
            writeInt(names.length + 1); // version 1 counts the realm as a component
        } else {
            writeInt(principal.getNameType());
            writeInt(names.length);
        }
        writeString(principal.getRealmString());
        for (int i = 0; i < names.length; i++) {
            writeString(names[i]);
        }
    }

    public void writeCredentials(Credentials creds) throws IOException, Asn1Exception {
        writePrincipal(creds.clientName);
        writePrincipal(creds.serverName);
        writeShort(creds.key.getEType());
        if (version == KRB5_FCC_FVNO_3) {
            writeShort(creds.key.getEType()); // version 3 writes the key type twice
        }
        writeCounted(creds.key.getBytes());
        writeTime(creds.authTime);
        writeTime(creds.startTime);
        writeTime(creds.endTime);
        writeTime(creds.renewTill);
        writeByte(creds.isEncInSKey ? 1 : 0);
        boolean[] flagBits = creds.flags.toBooleanArray();
        int bits = 0;
        // Flags past the 32nd are dropped, and a shorter array leaves the remaining low bits zero.
        for (int i = 0; i < flagBits.length && i < 32; i++) {
            if (flagBits[i]) {
                bits |= 1 << (31 - i); // bit 0 is the most significant
            }
        }
        writeInt(bits);
        HostAddress[] addresses = creds.caddr == null ? new HostAddress[0] : creds.caddr.getAddresses();
        writeInt(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            writeShort(addresses[i].addrType);
            writeCounted(addresses[i].address);
        }
        // A missing authorization list is written as a zero count, which the reader turns back
        // into null.
        if (creds.authorizationData == null) {
            writeInt(0);
        } else {
            creds.authorizationData.writeAuth(this);
        }
        writeCounted(creds.ticket.asn1Encode());
        writeCounted(creds.secondTicket == null ? null : creds.secondTicket.asn1Encode());
    }

    private void writeCounted(byte[] data) throws IOException {
        // A null block and an empty one both come out as a bare zero length.
        if (data == null) {
            writeInt(0);
        } else {
            writeInt(data.length);
            write(data);
        }
    }

    private void writeTime(KerberosTime time) throws IOException {
        // Times are cut to whole seconds. The int cast keeps the low 32 bits, so 4000000000
        // seconds becomes a negative int, which readTime restores by reading it unsigned.
        writeInt(time == null ? 0 : (int) (time.getTime() / 1000));
    }
}
