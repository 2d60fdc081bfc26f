/*
 * Fills a DES or DES3 wrap token from an InputStream when it is constructed, reading one framed
 * token in mode 2 and the whole stream otherwise; readAll is also used by Rc4StreamWrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 1964 wrap token of the DES and DES3 algorithms read from a stream:
 * in mode 2 one framed token, in mode 1 the data up to the end of the stream.
 */
class StreamWrapToken extends BytesWrapToken {

    StreamWrapToken(int mode, InputStream in, MessageProp messageProp, int sequenceNumber, boolean initiator,
            EncryptionKey sessionKey, WrapAlgorithms algorithms) throws GSSException {
        super(mode, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
        data = mode == 2 ? readToken(in) : readAll(in);
    }

    static byte[] readAll(InputStream in) throws GSSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            // Reads 2048-byte chunks until read returns -1; an empty stream gives an empty array,
            // and the stream is left open.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure is reported as a defective token.
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }
}
