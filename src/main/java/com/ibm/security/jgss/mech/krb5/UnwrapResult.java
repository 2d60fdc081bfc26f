/*
 * Carries the data of an unwrapped token together with its MessageProp; both are stored as given,
 * without copying.
 */
package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.MessageProp;

/**
 * The data of an unwrapped token and the state of the message.
 */
class UnwrapResult {

    final byte[] data;
    final MessageProp messageProp;

    UnwrapResult(byte[] data, MessageProp messageProp) {
        this.data = data;
        this.messageProp = messageProp;
    }
}
