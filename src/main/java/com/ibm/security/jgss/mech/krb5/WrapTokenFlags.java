/*
 * Names the three RFC 4121 flag values for wrap tokens; each constant is the same array object as
 * its Krb5MechBase counterpart, not a copy.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The bits of the RFC 4121 token flags: SentByAcceptor, Sealed, AcceptorSubkey.
 */
final class WrapTokenFlags {

    static final byte[] SENT_BY_ACCEPTOR = Krb5MechBase.FLAG_ONE_BYTES;
    static final byte[] SEALED = Krb5MechBase.FLAG_TWO_BYTES;
    static final byte[] ACCEPTOR_SUBKEY = Krb5MechBase.FLAG_FOUR_BYTES;

    private WrapTokenFlags() {
    }
}
