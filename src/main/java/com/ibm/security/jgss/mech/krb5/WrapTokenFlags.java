package com.ibm.security.jgss.mech.krb5;

/**
 * The bits of the RFC 4121 token flags: SentByAcceptor, Sealed, AcceptorSubkey.
 */
final class WrapTokenFlags {

    static final byte[] FLAG_INITIATOR_SET = Krb5MechBase.FLAG_ONE_BYTES;
    static final byte[] CONFOUNDER_PRESENT = Krb5MechBase.FLAG_TWO_BYTES;
    static final byte[] ALGORITHM_HMAC2 = Krb5MechBase.FLAG_FOUR_BYTES;

    private WrapTokenFlags() {
    }
}
