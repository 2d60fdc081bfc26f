/*
 * Represents a Kerberos host address as a numeric type plus raw bytes, built from the local host,
 * a given InetAddress, explicit values or DER. parse reads an explicitly tagged address from a
 * stream, while asn1Encode writes only the inner SEQUENCE, so a caller adds the context tag
 * itself. equals and hashCode compare type and bytes by content, so addresses can be compared and
 * used as map keys.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * HostAddress ::= SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING } (RFC 4120 section 5.2.5).
 */
public class HostAddress {

    public int addrType;
    public byte[] address;

    /**
     * The address of the local host.
     */
    public HostAddress() throws UnknownHostException {
        this(InetAddress.getLocalHost());
    }

    /**
     * An IPv4 (type 2) or IPv6 (type 24) address; null gives type 0 with no address.
     */
    public HostAddress(InetAddress inetAddress) {
        if (inetAddress != null) {
            // The type comes from the class alone: 24 for an Inet6Address, else 2, with the
            // address's raw bytes.
            addrType = inetAddress instanceof Inet6Address ? 24 : 2;
            address = inetAddress.getAddress();
        }
    }

    public HostAddress(int type, byte[] address) {
        addrType = type;
        this.address = address;
    }

    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        addrType = der.getData().getInteger();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        address = der.getData().getOctetString();
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(addrType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(address);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static HostAddress parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException {
        // For an optional field a different tag number means the field is absent: null is returned
        // and nothing is consumed, so the caller can try the next tag.
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        // A required field with the wrong tag number is an error; the value inside the explicit
        // tag is then decoded as the SEQUENCE.
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new HostAddress(der.getData().getDerValue());
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        // Only the bytes are used, not addrType; InetAddress.getByAddress accepts 4 or 16 bytes
        // and throws UnknownHostException for other lengths.
        return InetAddress.getByAddress(address);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HostAddress)) {
            return false;
        }
        HostAddress other = (HostAddress) obj;
        // Equal when type and bytes match, e.g. type 2 with {10,0,0,1} on both sides; a null array
        // equals only another null array.
        return addrType == other.addrType && Arrays.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return addrType * 31 + Arrays.hashCode(address);
    }
}
