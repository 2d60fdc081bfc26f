package com.ibm.security.auth.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertTrue(module.logout());
        assertEquals(Collections.singleton(other), subject.getPrincipals());
        assertEquals(Collections.singleton("other"), subject.getPrivateCredentials());

        Subject readOnly = new Subject();
        readOnly.setReadOnly();
        module.initialize(readOnly, null, new HashMap<>(), new HashMap<>());
        assertTrue(module.logout());
    }
}
