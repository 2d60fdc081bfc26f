/*
 * Holds a principal as components, a name type and an optional realm, and converts it between the
 * escaped string form and DER. The string constructors parse through parseName and toString writes
 * back through quote, so the two round-trip. The DER form carries no realm, which callers set
 * afterwards with setRealm. Equality, hashing and match compare components and realm and ignore
 * the name type.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A Kerberos principal name: its components, its name type and its realm.
 *
 * PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF KerberosString }
 * (RFC 4120 section 5.2.2); the realm travels beside it in the messages. The string form is
 * that of RFC 1964 section 2.1.1: components separated by '/', the realm after '@', and
 * '\' quoting '/', '@', '\' and the characters written \n, \t, \b and \0.
 */
public class PrincipalName {

    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;
    public static final int KRB_NT_SRV_HST = 3;

    /**
     * Set by every constructor; the string-only constructor always uses KRB_NT_PRINCIPAL.
     */
    private int nameType;
    private String[] nameStrings;
    /**
     * Null while the realm is unknown, as after DER decoding or the array constructor.
     */
    private Realm nameRealm;
    /**
     * True only when the realm came from the configured default realm; any setRealm clears it.
     */
    private boolean realmDeduced;

    /**
     * A name with the realm it gives, if any.
     */
    public PrincipalName(String name) throws RealmException {
        List<String> components = new ArrayList<>();
        // For example "host/a.example@R" gives components host and a.example and realm "R"; a name
        // ending in "@" gives an empty realm, which the Realm constructor rejects with
        // RealmException.
        String realm = parseName(name, components);
        nameType = KRB_NT_PRINCIPAL;
        nameStrings = components.toArray(new String[0]);
        if (realm != null) {
            nameRealm = new Realm(realm);
        }
    }

    /**
     * A name of the given type; without a realm of its own it takes the default realm.
     */
    public PrincipalName(String name, int type) throws RealmException {
        this(name);
        nameType = type;
        // A realm written in the name wins; the default realm only fills a gap.
        if (nameRealm == null) {
            String realm = null;
            // A configuration failure and a missing default both leave the realm null and
            // realmDeduced false.
            try {
                realm = Config.getInstance().getDefaultRealm();
            } catch (KrbException e) {
                // the realm stays unknown
            }
            if (realm != null) {
                nameRealm = new Realm(realm);
                realmDeduced = true;
            }
        }
    }

    public PrincipalName(String[] components, int type) {
        // The array is stored as given, and the realm stays null.
        nameStrings = components;
        nameType = type;
    }

    public PrincipalName(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue der = encoding.getData().getDerValue();
        // The mask keeps only the tag number, so [0] must hold name-type and [1] name-string, in
        // that order.
        if ((der.getTag() & (byte) 0x1F) != 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        nameType = der.getData().getInteger();
        der = encoding.getData().getDerValue();
        if ((der.getTag() & (byte) 0x1F) != 1) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue[] strings = der.getData().getSequence();
        nameStrings = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // Each component must be a GeneralString and is read as UTF-8.
            nameStrings[i] = Realm.kerberosString(strings[i]);
        }
        // Trailing bytes after name-string are rejected.
        if (encoding.getData().available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
    }

    /**
     * Writes only name-type and name-string; the realm is never encoded here.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(nameType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        DerOutputStream strings = new DerOutputStream();
        for (int i = 0; i < nameStrings.length; i++) {
            strings.putGeneralString(nameStrings[i]);
        }
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, strings);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    public static PrincipalName parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, RealmException, IOException {
        // When the field is optional and the next tag number differs, returns null without
        // consuming anything, so the caller can try the next field.
        if (optional && (((byte) data.peekByte() & (byte) 0x1F) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & (byte) 0x1F)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        // The explicit tag wraps the PrincipalName sequence itself, which the DER constructor then
        // decodes.
        return new PrincipalName(der.getData().getDerValue());
    }

    // Splits the name into its components and returns its realm (null if none).
    private static String parseName(String name, List<String> components) {
        StringBuilder current = new StringBuilder();
        boolean inRealm = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A backslash takes the next character literally, with n, t, b and 0 mapped to control
            // characters; a backslash at the very end is kept as itself.
            if (c == '\\' && i + 1 < name.length()) {
                c = name.charAt(++i);
                current.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'b' ? '\b' : c == '0' ? '\0' : c);
            } else if (c == '/' && !inRealm) {
                components.add(current.toString());
                current.setLength(0);
            } else if (c == '@' && !inRealm) {
                components.add(current.toString());
                current.setLength(0);
                inRealm = true;
            } else {
                current.append(c);
            }
        }
        // Without '@' the last component is still pending and is added here; with '@' the pending
        // text is the realm.
        if (inRealm) {
            return current.toString();
        }
        components.add(current.toString());
        return null;
    }

    // The string with '\' before the given special characters and the control characters.
    private static String quote(String s, String specials) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters always get a letter escape: a newline becomes backslash n, which
            // parseName maps back.
            int control = "\n\t\b\0".indexOf(c);
            if (control >= 0) {
                out.append('\\').append("ntb0".charAt(control));
            } else {
                if (specials.indexOf(c) >= 0) {
                    out.append('\\');
                }
                out.append(c);
            }
        }
        return out.toString();
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /**
     * The second component (a service's instance or host), null if there is none.
     */
    public String getInstanceComponent() {
        return nameStrings.length > 1 ? nameStrings[1] : null;
    }

    public Realm getRealm() {
        return nameRealm;
    }

    public String getRealmString() {
        return nameRealm == null ? null : nameRealm.toString();
    }

    public void setRealm(String realm) throws RealmException {
        setRealm(new Realm(realm));
    }

    public void setRealm(Realm realm) throws RealmException {
        nameRealm = realm;
        realmDeduced = false;
    }

    public boolean isRealmDeduced() {
        return realmDeduced;
    }

    /**
     * The default salt of RFC 4120 section 4: the realm followed by the components.
     */
    public String getSalt() {
        // For realm "R" and components host and a, the salt is "Rhosta": nothing separates the
        // parts, and a null realm adds nothing.
        StringBuilder salt = new StringBuilder();
        if (nameRealm != null) {
            salt.append(nameRealm.toString());
        }
        for (int i = 0; i < nameStrings.length; i++) {
            salt.append(nameStrings[i]);
        }
        return salt.toString();
    }

    /**
     * The same components, and the same realm where both names know theirs.
     */
    public boolean match(PrincipalName other) {
        // A null realm on either side acts as a wildcard here, unlike equals, where the two realms
        // must both be null or equal.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
            && (nameRealm == null || other.nameRealm == null || nameRealm.equals(other.nameRealm));
    }

    public String getName() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0) {
                name.append('/');
            }
            name.append(quote(nameStrings[i], "/@\\"));
        }
        if (nameRealm != null) {
            // The realm escapes only '@' and '\', since parseName reads '/' after the '@' as plain
            // text.
            name.append('@').append(quote(nameRealm.toString(), "@\\"));
        }
        return name.toString();
    }

    /**
     * The same components and realm; the name type is a hint only (RFC 4120 section 6.2).
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) obj;
        return Arrays.equals(nameStrings, other.nameStrings) && Objects.equals(nameRealm, other.nameRealm);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal names hash alike.
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(nameRealm);
    }
}
