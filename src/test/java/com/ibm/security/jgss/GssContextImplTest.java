/*
 * Tests GSSContextImpl as an acceptor over the test mechanism from GssTestMechFactory.
 * acceptorContext registers that mechanism first on an accept-side manager and creates a context
 * with no credential. One test feeds the context a framed token. The other injects an established
 * mechanism context by reflection and checks that the wrap size limit is passed through.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.spi.GSSContextSpi;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.junit.Test;

public class GssContextImplTest {

    // an acceptor context of the test mechanism, before any token
    private static GSSContext acceptorContext() throws GSSException {
        GSSManagerImpl manager = new GSSManagerImpl(GSSCaller.CALLER_ACCEPT);
        manager.addProviderAtFront(GssTestMechFactory.provider(GssTestMechFactory.MECH,
                GssTestMechFactory.class), GssTestMechFactory.MECH);
        return manager.createContext((GSSCredential) null);
    }

    @Test
    public void acceptorWithoutMechanismContextReportsNoContext() throws Exception {
        GSSContext context = acceptorContext();
        byte[] token = new TokenHeader(GssTestMechFactory.MECH, new byte[] {1, 2}).asn1Encode();
        try {
            // The test factory returns null from every getMechanismContext overload, so accepting
            // the framed token fails with NO_CONTEXT.
            context.acceptSecContext(token, 0, token.length);
            fail("accepted without a mechanism context");
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CONTEXT, e.getMajor());
        }
    }

    @Test
    public void wrapSizeLimitIsTheMechanismsLimit() throws Exception {
        GSSContext context = acceptorContext();
        // Only getWrapSizeLimit gives a real answer: its third argument, the maximum token size,
        // less 100. Every other call returns null.
        Object mechContext = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GSSContextSpi.class},
                (p, m, a) -> m.getName().equals("getWrapSizeLimit") ? (Integer) a[2] - 100 : null);
        // Setting mechContext, mech and lifetime makes the unestablished context act as
        // established, so 1000 passed in comes back as 1000 - 100 = 900.
        Object[] fields = {"mechContext", mechContext, "mech", GssTestMechFactory.MECH, "lifetime", Integer.MAX_VALUE};
        for (int i = 0; i < fields.length; i += 2) {
            Field f = GSSContextImpl.class.getDeclaredField((String) fields[i]);
            f.setAccessible(true);
            f.set(context, fields[i + 1]);
        }
        assertEquals(900, context.getWrapSizeLimit(0, true, 1000));
    }
}
