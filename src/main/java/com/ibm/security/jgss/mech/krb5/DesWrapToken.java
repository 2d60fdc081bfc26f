/*
 * Holds the message properties, sequence number, direction and session key needed to unwrap, and
 * delegates getTokenBytes and createContext to the wrapped token. unwrapData builds a
 * BytesWrapToken with algorithms chosen from the QOP and key, unseals the body, and returns the
 * data together with the same MessageProp, on which unseal records privacy.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 1964 wrap token of the DES and DES3 algorithms that hands the
 * token bytes and the context to another token; version 2 unwraps the token
 * body a subclass reads.
 */
abstract class DesWrapToken extends Krb5MechBase {

    protected int tokenVersion;

    private final MessageProp messageProp;
    private final int sequenceNumber;
    private final boolean initiator;
    private final Krb5MechBase token;

    DesWrapToken(int version, MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey sessionKey,
            Krb5MechBase token) throws GSSException {
        this.tokenVersion = version;
        this.messageProp = msgProp;
        this.sequenceNumber = seqNum;
        this.initiator = initiator;
        this.encryptionKey = sessionKey;
        this.token = token;
    }

    abstract UnwrapResult unwrap() throws GSSException;

    // Unwraps a token without its framing
    UnwrapResult unwrapData(byte[] body) throws GSSException {
        // This constructor takes no bytes, so nothing is unframed here; the body passed in must
        // already be stripped of its framing.
        BytesWrapToken tok = new BytesWrapToken(2, messageProp, sequenceNumber, initiator, encryptionKey,
                Krb5WrapToken.selectAlgorithms(messageProp.getQOP(), encryptionKey));
        return new UnwrapResult(tok.unseal(body).encode(), messageProp);
    }

    @Override
    byte[] getTokenBytes() throws GSSException {
        return token.getTokenBytes();
    }

    @Override
    Krb5MechBase createContext() throws GSSException {
        return token.createContext();
    }
}
