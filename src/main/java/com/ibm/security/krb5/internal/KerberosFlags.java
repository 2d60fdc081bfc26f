/*
 * Keeps a Kerberos flag set as a boolean array of at least 32 entries, one per bit, and converts
 * it to and from a DER BIT STRING; subclasses give the bits their meaning.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * KerberosFlags ::= BIT STRING (SIZE (32..MAX)), bit 0 first (RFC 4120 section 5.2.8).
 */
public class KerberosFlags {

    private static final int SIZE = 32;

    private boolean[] bits;

    protected KerberosFlags() {
        bits = new boolean[SIZE];
    }

    protected KerberosFlags(boolean[] flags) {
        // copyOf pads with false up to 32 entries and keeps a longer array whole; for example, 5
        // flags give 32 entries and 40 flags give 40.
        bits = Arrays.copyOf(flags, Math.max(SIZE, flags.length));
    }

    protected KerberosFlags(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_BitString) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        boolean[] flags = encoding.getBitString();
        bits = Arrays.copyOf(flags, Math.max(SIZE, flags.length));
    }

    public void set(int index, boolean value) {
        // Unlike get, an index at or past the array length throws ArrayIndexOutOfBoundsException.
        bits[index] = value;
    }

    public boolean get(int index) {
        // An index past the end reads as false.
        return index < bits.length && bits[index];
    }

    public boolean[] toBooleanArray() {
        // Returns a copy, so callers cannot change the flags through the result.
        return bits.clone();
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putBitString(bits);
        return out.toByteArray();
    }
}
