/*
 * Holds an encryption type number and a salt string, and converts them to and from a DER SEQUENCE
 * with context tag [0] for the type and an optional [1] holding the salt as an octet string. The
 * salt's bytes are read and written with one of two charsets, chosen by
 * GeneralString.getAltCharset on each call. The charset names come from the string table that the
 * static initializer builds once.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.GeneralString;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Implements the etype-info type in Kerberos protocol.
 */
public class ETypeInfo {

    private int etype; // encryption type
    private String salt = "";
    private final static byte TAG_ZERO = 0;
    private final static byte TAG_ONE = 1;
    /**
     * The static block has already filled strings when this runs; a decode or encode that handles
     * a salt replaces this value.
     */
    Charset charset = Charset.forName(strings[1]);

    /**
     * Don't allow external callers to construct a blank ETypeInfo.
     */
    private ETypeInfo() {
    }

    /**
     * Constructs a default ETypeInfo object.
     */
    public ETypeInfo(int etype, String salt) {
        this.etype = etype;
        this.salt = salt;
    }

    /**
     * String is immutable, so sharing salt still gives an independent object.
     */
    public Object clone() {
        return new ETypeInfo(etype, salt);
    }

    /**
     * Constructs a ETypeInfo object.
     *
     * @param encoding a single DER-encoded value.
     */
    public ETypeInfo(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() == DerValue.tag_Sequence) {
            DerValue der = encoding.getData().getDerValue(); // cont [0]
            // Only the low five tag bits are compared, so tag 0xA0 yields 0 and matches.
            if ((der.getTag() & (byte) 0x1F) == TAG_ZERO) {
                etype = der.getData().getBigInteger().intValue();
                // A second element with a tag other than [1] is consumed and ignored, leaving the
                // default salt.
                if (encoding.getData().available() > 0) {
                    der = encoding.getData().getDerValue(); // cont[1]
                    if ((der.getTag() & (byte) 0x1F) == TAG_ONE) {
                        byte data[] = der.getData().getOctetString();
                        if(data != null && data.length > 0)
                        {
                            if (GeneralString.getAltCharset())
                                charset = Charset.forName(strings[0]);
                            else charset = Charset.forName(strings[1]);
                            salt = new String(data,charset);
                        }
                    }
                }
                // Any element after the second makes the encoding invalid.
                if (encoding.getData().available() > 0) {
                    throw new Asn1Exception(Krb5.ASN1_BAD_ID);
                }
            } else {
                throw new Asn1Exception(Krb5.ASN1_BAD_ID);
            }
        } else {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    @SuppressWarnings("deprecation")
	public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(etype);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_ZERO), temp);
        // A null salt omits [1], giving a sequence with only [0]. A zero-length salt still writes
        // [1] with an empty octet string.
        if (salt != null) {
            temp = new DerOutputStream();
					  if (GeneralString.getAltCharset())
						    charset = Charset.forName(strings[0]);
            else charset = Charset.forName(strings[1]);
					  temp.putOctetString(salt.getBytes(charset));
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, TAG_ONE), temp);
        }
        temp = new DerOutputStream();
        // Wrapping the tagged elements in an outer SEQUENCE produces the shape the DerValue
        // constructor checks for.
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public int getEType() {
        return etype;
    }

    public String getSalt() {
        return salt;
    }

    private static final String[] strings;

    /**
     * Unmasks each entry by XORing character jj with key[jj % 5]. Entry 0 names the alternate
     * charset and entry 1 the default.
     */
    static
    {
        // each entry is stored XOR-masked with a five-byte key
        char[] key = {44, 60, 125, 108, 102};
        String[] encoded = {"", ""};
        String[] temps = new String[encoded.length];

        for (int k = 0; k < encoded.length; k++) {
            char[] work = encoded[k].toCharArray();
            for (int jj = 0; jj < work.length; jj++)
                work[jj] ^= key[jj % 5];
            temps[k] = new String(work).intern();
        }
        strings = temps;
    }
}
