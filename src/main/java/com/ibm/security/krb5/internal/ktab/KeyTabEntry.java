/*
 * An entry of a keytab, pairing a service principal with the time its key was written and the key
 * itself, in final fields set only by the constructor. KeyTab builds entries when keys are added,
 * and KeyTabReader builds them from parsed records.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * One key of a keytab: the service it belongs to, when it was written, and the key with its version number.
 */
public class KeyTabEntry {

    private final PrincipalName service;
    private final KerberosTime timeStamp;
    private final EncryptionKey key;

    public KeyTabEntry(PrincipalName service, KerberosTime timeStamp, EncryptionKey key) {
        this.service = service;
        this.timeStamp = timeStamp;
        this.key = key;
    }

    public PrincipalName getService() {
        return service;
    }

    public KerberosTime getTimeStamp() {
        return timeStamp;
    }

    public EncryptionKey getKey() {
        return key;
    }
}
