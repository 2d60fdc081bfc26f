/*
 * Converts Kerberos credentials between the javax.security.auth.kerberos types and this library's
 * Credentials, EncryptionKey and PrincipalName, and finds an acceptor's long-term keys.
 * credsToTicket and ticketToCreds copy the same eleven values field by field in opposite
 * directions, passing principal names as strings. getServiceCreds tries three sources in a fixed
 * order and returns at the first that yields keys: KerberosKey objects in the caller's Subject,
 * then a KeyTab in that Subject read through keysFromJavaxKeyTab, then the library's default
 * keytab.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.IOException;
import java.security.AccessControlContext;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Conversions between the JAAS Kerberos credentials and this library's.
 */
public class Krb5Util {

    private Krb5Util() {
    }

    public static KerberosTicket credsToTicket(Credentials creds) {
        // The session key supplies both the raw bytes and the encryption type number, which the
        // ticket takes as two separate arguments.
        EncryptionKey key = creds.getSessionKey();
        // Principals cross as their string forms, so the KerberosPrincipal constructor parses the
        // name that PrincipalName.toString produced; the encoded ticket bytes are passed on
        // unchanged.
        return new KerberosTicket(creds.getEncoded(),
                new KerberosPrincipal(creds.getClient().toString()),
                new KerberosPrincipal(creds.getServer().toString()),
                key.getBytes(), key.getEType(), creds.getFlags(),
                creds.getAuthTime(), creds.getStartTime(), creds.getEndTime(),
                creds.getRenewTill(), creds.getClientAddresses());
    }

    public static Credentials ticketToCreds(KerberosTicket ticket)
        throws KrbException, IOException {
        // Reverse of credsToTicket: the session key comes back as its encoded bytes plus
        // getSessionKeyType, and client and server come back as names for the Credentials
        // constructor to parse.
        return new Credentials(ticket.getEncoded(),
                ticket.getClient().getName(), ticket.getServer().getName(),
                ticket.getSessionKey().getEncoded(), ticket.getSessionKeyType(),
                ticket.getFlags(), ticket.getAuthTime(), ticket.getStartTime(),
                ticket.getEndTime(), ticket.getRenewTill(),
                ticket.getClientAddresses());
    }

    /**
     * The principal's keys in the keytab; empty if there are none.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab ktab, PrincipalName principal) {
        // The lookup goes through a KerberosPrincipal built from the principal's string form, so
        // only entries matching that name are returned.
        KerberosKey[] kkeys = ktab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] keys = new EncryptionKey[kkeys.length];
        for (int i = 0; i < kkeys.length; i++) {
            // Each KerberosKey keeps its bytes, key type and version number; the version is boxed
            // into an Integer for the EncryptionKey constructor.
            keys[i] = new EncryptionKey(kkeys[i].getEncoded(), kkeys[i].getKeyType(),
                    Integer.valueOf(kkeys[i].getVersionNumber()));
        }
        return keys;
    }

    /**
     * The keys of the service (any service if null): the KerberosKeys or the
     * KeyTab of the caller's Subject, else the default keytab; null if none.
     */
    public static ServiceCreds getServiceCreds(GSSCaller caller, String service,
            AccessControlContext acc) throws KrbException, IOException {
        Subject subject = Subject.getSubject(acc);

        // First source: the KerberosKeys that the Subject holds for this service. All of them
        // become the key array, and the service name is taken from the first key's principal.
        List<KerberosKey> kkeys = SubjectCredentials.getCredentials(subject, service, null, KerberosKey.class);
        if (kkeys != null && !kkeys.isEmpty()) {
            EncryptionKey[] keys = new EncryptionKey[kkeys.size()];
            for (int i = 0; i < keys.length; i++) {
                KerberosKey k = kkeys.get(i);
                keys[i] = new EncryptionKey(k.getEncoded(), k.getKeyType(),
                        Integer.valueOf(k.getVersionNumber()));
            }
            return new ServiceCreds(kkeys.get(0).getPrincipal().getName(), keys);
        }

        // Second source, reached only when no KerberosKey was found: a KeyTab in the Subject.
        // Without a service name, a keytab bound to a principal supplies that principal's name; an
        // unbound keytab returns null from getPrincipal and is skipped.
        KeyTab ktab = SubjectCredentials.getCredential(subject, null, null, KeyTab.class);
        if (ktab != null) {
            String name = service;
            if (name == null && ktab.getPrincipal() != null) {
                name = ktab.getPrincipal().getName();
            }
            if (name != null) {
                EncryptionKey[] keys = keysFromJavaxKeyTab(ktab, new PrincipalName(name));
                // A keytab with no keys for the name falls through to the default keytab instead
                // of returning an empty ServiceCreds.
                if (keys.length > 0) {
                    return new ServiceCreds(name, keys);
                }
            }
        }

        com.ibm.security.krb5.internal.ktab.KeyTab defaultTab =
            com.ibm.security.krb5.internal.ktab.KeyTab.getInstance();
        if (defaultTab != null) {
            // With a null service, getEntry receives null and the name is then taken from the
            // entry it found; all keys of that name are returned.
            KeyTabEntry entry = defaultTab.getEntry(service == null ? null : new PrincipalName(service));
            if (entry != null) {
                PrincipalName name = service == null ? entry.getService() : new PrincipalName(service);
                return new ServiceCreds(name.toString(), defaultTab.getAllKeys(name));
            }
        }
        // None of the three sources had keys.
        return null;
    }
}
