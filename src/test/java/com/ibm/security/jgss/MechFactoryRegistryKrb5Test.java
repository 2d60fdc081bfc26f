package com.ibm.security.jgss;

import static org.junit.Assert.assertSame;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class MechFactoryRegistryKrb5Test {

    // Kerberos is the first built-in mechanism. (Its OID is a blank string,
    // so getMechs and getMechFactory cannot name it.)
    @Test
    public void kerberosFactoryIsBuiltInFirst() throws Exception {
        Field factories = MechFactoryRegistry.class.getDeclaredField("factories");
        factories.setAccessible(true);
        List<?> list = (List<?>) factories.get(new MechFactoryRegistry(GSSCaller.CALLER_UNKNOWN));
        assertSame(Krb5MechFactory.class, list.get(0).getClass());
    }
}
