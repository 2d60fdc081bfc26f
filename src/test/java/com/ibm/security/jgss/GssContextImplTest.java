package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.junit.Test;

public class GssContextImplTest {

    @Test
    public void acceptorWithoutMechanismContextReportsNoContext() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl(GSSCaller.CALLER_ACCEPT);
        manager.addProviderAtFront(GssTestMechFactory.provider(GssTestMechFactory.MECH,
                GssTestMechFactory.class), GssTestMechFactory.MECH);
        GSSContext context = manager.createContext((GSSCredential) null);
        byte[] token = new TokenHeader(GssTestMechFactory.MECH, new byte[] {1, 2}).asn1Encode();
        try {
            context.acceptSecContext(token, 0, token.length);
            fail("accepted without a mechanism context");
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CONTEXT, e.getMajor());
        }
    }
}
