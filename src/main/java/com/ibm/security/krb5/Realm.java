/*
 * Wraps a non-empty realm string, reads and writes it as a DER GeneralString, and works out the
 * chain of realms a cross-realm request walks through. getRealmsList prefers a [capaths] entry
 * from the configuration. Otherwise it derives the chain from the dot-separated components of the
 * two names.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sun.security.action.GetBooleanAction;

/**
 * Realm ::= KerberosString (RFC 4120 section 5.2.2).
 */
public class Realm {

    /**
     * Whether a realm deduced for a name needs no permission check.
     */
    public static final boolean AUTODEDUCEREALM =
        ((Boolean) AccessController.doPrivileged(new GetBooleanAction("com.ibm.security.krb5.autodeducerealm"))).booleanValue();

    private final String realm;

    public Realm(String name) throws RealmException {
        // Null and empty names are rejected, so every Realm holds at least one character.
        if (name == null || name.length() == 0) {
            throw new RealmException(Krb5.REALM_NULL);
        }
        realm = name;
    }

    public Realm(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        this(kerberosString(encoding));
    }

    // A KerberosString: a GeneralString holding UTF-8.
    static String kerberosString(DerValue encoding) throws Asn1Exception {
        if (encoding.getTag() != DerValue.tag_GeneralString) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // Malformed UTF-8 does not fail here; String replaces it with the replacement character.
        return new String(encoding.getDataBytes(), StandardCharsets.UTF_8);
    }

    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        out.putGeneralString(realm);
        return out.toByteArray();
    }

    public static Realm parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, RealmException, IOException {
        // Same explicit-tag pattern as PrincipalName.parse: a mismatched optional field returns
        // null unread.
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new Realm(der.getData().getDerValue());
    }

    /**
     * The realms whose KDCs a client of clientRealm asks in turn for a ticket to serverRealm:
     * clientRealm first, then the intermediate realms; from [capaths], else by the realm
     * hierarchy (up from the client realm to the common suffix, down towards the server realm).
     */
    public static String[] getRealmsList(String clientRealm, String serverRealm) throws KrbException {
        List<String> realms = new ArrayList<>();
        realms.add(clientRealm);
        String[] capath = Config.getInstance().getCapath(clientRealm, serverRealm);
        if (capath != null) {
            for (int i = 0; i < capath.length; i++) {
                // A "." entry adds no realm, so a capath of just "." leaves only the client realm.
                if (!capath[i].equals(".")) {
                    realms.add(capath[i]);
                }
            }
            return realms.toArray(new String[0]);
        }
        String[] client = clientRealm.split("\\.");
        String[] server = serverRealm.split("\\.");
        int common = 0;
        // Counts the trailing components the names share, compared case-sensitively; for
        // A.EXAMPLE.COM and B.EXAMPLE.COM that is 2.
        while (common < client.length && common < server.length
               && client[client.length - 1 - common].equals(server[server.length - 1 - common])) {
            common++;
        }
        // Names with no common suffix get only the client realm.
        if (common == 0) {
            return realms.toArray(new String[0]);
        }
        // Walks up from the client: for X.A.COM and Y.B.COM with common 1 this adds A.COM and COM,
        // and the next loop adds B.COM, giving X.A.COM, A.COM, COM, B.COM.
        for (int i = 1; i <= client.length - common; i++) {
            realms.add(suffix(client, i));
        }
        for (int i = server.length - common - 1; i > 0; i--) {
            realms.add(suffix(server, i));
        }
        // Drops the server realm when the upward walk reached it, as for client A.EXAMPLE.COM and
        // server EXAMPLE.COM; for equal realms this removes the client realm too, leaving an empty
        // array.
        realms.remove(serverRealm);
        return realms.toArray(new String[0]);
    }

    // The realm of the components from index start on.
    private static String suffix(String[] components, int start) {
        // For components X, A, COM and start 1 this is "A.COM".
        return String.join(".", Arrays.copyOfRange(components, start, components.length));
    }

    @Override
    public String toString() {
        return realm;
    }

    @Override
    public boolean equals(Object obj) {
        // Exact, case-sensitive string comparison.
        return obj instanceof Realm && realm.equals(((Realm) obj).realm);
    }

    @Override
    public int hashCode() {
        return realm.hashCode();
    }
}
