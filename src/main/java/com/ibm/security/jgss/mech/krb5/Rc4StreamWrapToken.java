/*
 * Fills an RC4 wrap token from an InputStream inside the constructor: in mode 2 it reads one
 * framed token through readToken, otherwise it reads the stream to its end with
 * StreamWrapToken.readAll; seal and unseal are inherited.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4757 wrap token read from a stream: in mode 2 one framed token, in
 * mode 1 the data up to the end of the stream.
 */
class Rc4StreamWrapToken extends Rc4BytesWrapToken {

    Rc4StreamWrapToken(int mode, InputStream in, MessageProp messageProp, int sequenceNumber, boolean initiator,
            EncryptionKey sessionKey, WrapAlgorithms algorithms) throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
        data = mode == 2 ? readToken(in) : StreamWrapToken.readAll(in);
    }
}
