/*
 * Tests Krb5LoginModule through its public initialize and logout calls, and through reflection on
 * private fields and methods where login() cannot reach a step by itself. The first test fills a
 * Subject with a Kerberos principal, a KerberosKey and an unrelated String credential, then checks
 * what logout leaves behind. The second writes a temporary keytab and calls the keytab lookup
 * directly.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.junit.Test;

public class Krb5LoginModuleTest {

    @Test
    public void logoutWithoutLoginTakesOutKerberosCredentialsOnly() throws Exception {
        Subject subject = new Subject();
        KerberosPrincipal other = new KerberosPrincipal("other@TEST.REALM");
        subject.getPrincipals().add(other);
        subject.getPrivateCredentials().add(new KerberosKey(other, new byte[16], 17, 1));
        subject.getPrivateCredentials().add("other");
        Krb5LoginModule module = new Krb5LoginModule();
        module.initialize(subject, null, new HashMap<>(), new HashMap<>());
        // No login ran, yet logout still returns true. The KerberosKey is taken out, while the
        // principal and the String credential stay in the Subject.
        assertTrue(module.logout());
        assertEquals(Collections.singleton(other), subject.getPrincipals());
        assertEquals(Collections.singleton("other"), subject.getPrivateCredentials());

        Subject readOnly = new Subject();
        readOnly.setReadOnly();
        // The same module is initialized again, this time with a read-only Subject, and logout
        // must still return true instead of failing on the immutable sets.
        module.initialize(readOnly, null, new HashMap<>(), new HashMap<>());
        assertTrue(module.logout());
    }

    @Test
    public void keytabWithoutThePrincipalsKeysGivesNoCredentials() throws Exception {
        File keytab = File.createTempFile("login", ".keytab");
        Files.write(keytab.toPath(), new byte[] {5, 2}); // a keytab of no entries
        try {
            Krb5LoginModule module = new Krb5LoginModule();
            set(module, "principalName", "user@TEST.REALM");
            set(module, "keytabPath", keytab.getPath());
            Method method = Krb5LoginModule.class.getDeclaredMethod("getKeytabCredentials", int.class, boolean.class);
            method.setAccessible(true);
            assertNull(method.invoke(module, 0, false));
        } finally {
            // Runs in finally, so the temporary file is removed even when an assertion fails.
            keytab.delete();
        }
    }

    // login() stops on a blank property name, so its steps are reached one by one
    private static void set(Krb5LoginModule module, String name, Object value) throws Exception {
        Field field = Krb5LoginModule.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(module, value);
    }
}
