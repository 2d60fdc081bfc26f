/*
 * Exercises PrincipalName parsing of component and realm strings with backslash escapes, realm
 * deduction from a krb5.conf default_realm for typed names, and DER encoding that leaves the realm
 * out. Tests that touch configuration point java.security.krb5.conf at a temporary file and call
 * Config.refresh. dropConfig undoes both after every test, so the refreshed Config does not carry
 * into other tests.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class PrincipalNameTest {

    @After
    public void dropConfig() throws Exception {
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    @Test
    public void parsesComponentsRealmsAndEscapes() throws Exception {
        PrincipalName name = new PrincipalName("host/www.example.com@EXAMPLE.COM");
        assertArrayEquals(new String[] { "host", "www.example.com" }, name.getNameStrings());
        assertEquals("EXAMPLE.COM", name.getRealmString());
        assertEquals("www.example.com", name.getInstanceComponent());
        assertEquals("EXAMPLE.COMhostwww.example.com", name.getSalt());

        // RFC 1964 2.1.1: '\' quotes '/', '@' and '\', and writes control characters
        name = new PrincipalName("a\\/b\\@c/x\\n\\t\\b\\0\\\\y@R\\@S/T");
        // An escaped '/' or '@' stays inside a component instead of splitting it, and each escape
        // becomes one character. The second component is therefore x, newline, tab, backspace,
        // NUL, backslash, y.
        assertArrayEquals(new String[] { "a/b@c", "x\n\t\b\0\\y" }, name.getNameStrings());
        // Inside the realm, an escaped '@' is literal and '/' does not split, giving R@S/T.
        assertEquals("R@S/T", name.getRealmString());
        // toString re-escapes the characters that parsing unescaped, so the text comes back
        // unchanged and reparses to an equal name.
        assertEquals("a\\/b\\@c/x\\n\\t\\b\\0\\\\y@R\\@S/T", name.toString());
        assertEquals(name, new PrincipalName(name.toString()));

        // With no '@' the realm stays null, and a single component has no instance component.
        // setRealm afterwards adds the realm to toString.
        name = new PrincipalName("alice");
        assertNull(name.getRealm());
        assertNull(name.getInstanceComponent());
        name.setRealm("EXAMPLE.COM");
        assertEquals("alice@EXAMPLE.COM", name.toString());
        // An '@' followed by nothing is an error rather than a name without realm, reported as
        // RealmException with code 601.
        try {
            new PrincipalName("alice@");
            fail("empty realm");
        } catch (RealmException e) {
            assertEquals(601, e.returnCode());
        }
    }

    @Test
    public void nameTypesDeduceTheDefaultRealm() throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        conf.deleteOnExit();
        // The configuration holds only default_realm, which supplies the realm for the typed names
        // below.
        Files.write(conf.toPath(), "[libdefaults]\n default_realm = DEFAULT.ORG\n".getBytes());
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();

        // Giving a name type with no realm takes DEFAULT.ORG and marks the realm as deduced; the
        // explicit realm in the next check is not marked.
        PrincipalName deduced = new PrincipalName("host/www.example.com", PrincipalName.KRB_NT_SRV_HST);
        assertEquals("DEFAULT.ORG", deduced.getRealmString());
        assertTrue(deduced.isRealmDeduced());
        assertEquals(PrincipalName.KRB_NT_SRV_HST, deduced.getNameType());
        assertFalse(new PrincipalName("host/www@OTHER.ORG", PrincipalName.KRB_NT_SRV_HST).isRealmDeduced());
        // The constructor without a name type does not deduce: the realm stays null despite the
        // configured default.
        assertNull(new PrincipalName("host/www").getRealm());
    }

    @Test
    public void encodesWithoutRealmAndMatches() throws Exception {
        PrincipalName name = new PrincipalName("host/www@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_HST);
        // The encoding has name-type and name-string only; the realm is not part of a
        // PrincipalName on the wire.
        byte[] der = name.asn1Encode();
        // SEQUENCE { [0] INTEGER 3, [1] SEQUENCE { GeneralString "host", GeneralString "www" } }
        assertArrayEquals(new byte[] { 0x30, 0x14, (byte) 0xA0, 0x03, 0x02, 0x01, 0x03, (byte) 0xA1, 0x0D, 0x30, 0x0B,
                0x1B, 0x04, 'h', 'o', 's', 't', 0x1B, 0x03, 'w', 'w', 'w' }, der);
        PrincipalName decoded = new PrincipalName(new DerValue(der));
        assertNull(decoded.getRealm());
        assertEquals(PrincipalName.KRB_NT_SRV_HST, decoded.getNameType());
        // match treats the decoded name's absent realm as agreeing with EXAMPLE.COM, while equals
        // sees the realms differ. Once OTHER.COM is set, the realms conflict and match fails.
        assertTrue(decoded.match(name));
        assertFalse(decoded.equals(name));
        decoded.setRealm(new Realm("OTHER.COM"));
        assertFalse(decoded.match(name));
        try {
            // Index 11 is the tag octet of "host", the first GeneralString in the encoding.
            der[11] = 0x0C; // a UTF8String where a KerberosString belongs
            new PrincipalName(new DerValue(der));
            fail("not a GeneralString");
        } catch (Asn1Exception e) {
            assertEquals(906, e.returnCode());
        }
    }
}
