/*
 * Holds a list of Kerberos host addresses, built from Java addresses, from the host named in a
 * service principal, from the local host, or from DER. asn1Encode and parse carry it to and from
 * the SEQUENCE form. getInetAddresses keeps only the entries that map to IP addresses. equals and
 * hashCode treat the list as a set.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * HostAddresses ::= SEQUENCE OF HostAddress (RFC 4120 section 5.2.5).
 */
public class HostAddresses {

    private HostAddress[] addresses;

    /**
     * The given addresses; null gives an empty list.
     */
    public HostAddresses(InetAddress[] inetAddresses) {
        addresses = new HostAddress[inetAddresses == null ? 0 : inetAddresses.length];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new HostAddress(inetAddresses[i]);
        }
    }

    public HostAddresses(HostAddress[] addresses) {
        // Keeps the caller's array as given, while getAddresses hands out a copy.
        this.addresses = addresses;
    }

    /**
     * The addresses of the host that a service name's instance names.
     */
    public HostAddresses(PrincipalName serverPrincipal) throws KrbException, UnknownHostException {
        // Resolves every address of the instance host, throwing UnknownHostException when it
        // cannot be resolved and KrbException when the principal has no instance.
        this(InetAddress.getAllByName(hostOf(serverPrincipal)));
    }

    private static String hostOf(PrincipalName serverPrincipal) throws KrbException {
        String host = serverPrincipal.getInstanceComponent();
        if (host == null) {
            throw new KrbException(Krb5.KRB_ERR_GENERIC);
        }
        return host;
    }

    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        List<HostAddress> list = new ArrayList<>();
        // Reads elements until the SEQUENCE content is used up, so an empty SEQUENCE gives an
        // empty array.
        while (encoding.getData().available() > 0) {
            list.add(new HostAddress(encoding.getData().getDerValue()));
        }
        addresses = list.toArray(new HostAddress[0]);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        for (int i = 0; i < addresses.length; i++) {
            // Each element writes its own full encoding; the concatenation is then wrapped in one
            // SEQUENCE.
            bytes.write(addresses[i].asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static HostAddresses parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The content inside the explicit tag is the SEQUENCE itself, which the DER constructor
        // checks.
        return new HostAddresses(der.getData().getDerValue());
    }

    /**
     * The addresses of the local host.
     */
    public static HostAddresses getLocalAddresses() throws UnknownHostException {
        // Resolves the local host's name again, so every address registered for that name is
        // included.
        return new HostAddresses(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()));
    }

    public HostAddress[] getAddresses() {
        // The copy is shallow: the HostAddress objects are shared.
        return addresses.clone();
    }

    /**
     * The IPv4 and IPv6 addresses of the list.
     */
    public InetAddress[] getInetAddresses() {
        List<InetAddress> list = new ArrayList<>();
        for (int i = 0; i < addresses.length; i++) {
            try {
                // Entries whose type is not an IP address throw here and are left out, so the
                // result can be shorter than the list.
                list.add(addresses[i].getInetAddress());
            } catch (UnknownHostException e) {
                // not an IP address
            }
        }
        return list.toArray(new InetAddress[0]);
    }

    public boolean inList(HostAddress address) {
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i].equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same addresses, in any order.
     */
    @Override
    public boolean equals(Object obj) {
        // Comparison as sets ignores order and duplicates, so {a, a, b} equals {b, a}. Elements
        // must be non-null, because List.of rejects nulls.
        return obj instanceof HostAddresses
            && new HashSet<>(List.of(addresses)).equals(new HashSet<>(List.of(((HostAddresses) obj).addresses)));
    }

    @Override
    public int hashCode() {
        // Hashes the same set that equals compares, keeping the two consistent.
        return new HashSet<>(List.of(addresses)).hashCode();
    }
}
