/*
 * Wrap token that reads its bytes from an input stream. The constructor passes a null stream to
 * I18NException.throwGSSException with GSSException.FAILURE. unwrap accepts only version 2 tokens:
 * it reads the whole token from the stream with readToken and hands the bytes to unwrapData.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token whose data is read from an input stream.
 */
class StreamMessageToken extends DesWrapToken {

    private final static String[] strings;
    static {
        String[] t = { "", "" };
        for (int n = 0; n < t.length; n++) {
            char c[] = t[n].toCharArray();
            // The key value for each character is chosen by its index modulo 5, so the key repeats
            // every five characters.
            for (int l = 0; l < c.length; l++) {
                c[l]^=((l%5==0) ?127
                      :(l%5==1) ?54
                      :(l%5==2) ?121
                      :(l%5==3) ?67
                      :93);
            }
            t[n] = new String(c).intern();
        }
        strings = t;
    }

    private InputStream stream;

    protected StreamMessageToken (int version, InputStream is,
            MessageProp msgProp,
            int seqNum, boolean initiator,
            EncryptionKey sessionKey, Krb5MechBase krb5)
        throws GSSException {
        super(version, msgProp,
                seqNum, initiator, sessionKey, krb5);
        if (is != null)
            this.stream = is;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
    }

    @Override
    UnwrapResult unwrap() throws GSSException {
        // Any other version goes to the failure path, with the version number as the message
        // argument.
        if (tokenVersion != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0],
                    new Integer[] {new Integer(tokenVersion)});

        return unwrapData(readToken(stream));
    }
}
