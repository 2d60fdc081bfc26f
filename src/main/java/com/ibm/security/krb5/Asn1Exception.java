/*
 * Signals a malformed ASN.1 Kerberos encoding through a KrbException that carries this class's
 * name and a return code.
 */
package com.ibm.security.krb5;

/**
 * An error in an ASN.1 encoding of a Kerberos message.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(int returnCode) {
        super(Asn1Exception.class.getName(), returnCode);
    }
}
