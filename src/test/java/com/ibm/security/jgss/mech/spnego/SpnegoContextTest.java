/*
 * Drives SPNEGOContext through whole negotiations, using fake mechanisms built from dynamic
 * proxies. An acceptor gets a GSSManagerImpl subclass that hands out the fake mechanism context.
 * Reflection sets private fields such as gssManager, mechContext and userCred. The fake context
 * records every token it reads, so a test can check both what SPNEGO passes down to the mechanism
 * and what it sends back in a TargNegToken. The fake MIC is the message with one 'M' byte
 * appended, and the fake verifyMIC checks exactly that.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class SpnegoContextTest
{
  /**
   * Mechanism OID shared by the offered list, the fake manager and the expected results.
   */
  private static final Oid MECH = oid("1.3.6.1.4.1.99999.1");
  /**
   * Fixed inner tokens: tests expect AP_REQ to reach the acceptor's mechanism and the fake
   * acceptor to answer with AP_REP.
   */
  private static final byte[] AP_REQ = { 1, 2, 3 };
  private static final byte[] AP_REP = { 4, 5 };

  private static Oid oid(String s)
  {
    try {
      return new Oid(s);
    } catch (GSSException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler)
  {
    return (T)Proxy.newProxyInstance(SpnegoContextTest.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  /**
   * Default proxy answer: false for boolean, 0 for int, otherwise null. Returning null for a
   * primitive return type would make the proxy throw, so these two primitive types are covered.
   */
  private static Object none(Method m)
  {
    return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
  }

  /**
   * Fake credential whose usage decides the sides it serves. INITIATE_ONLY serves only initiation
   * and ACCEPT_ONLY only acceptance; any other value serves both. Each enabled side reports
   * lifetime 100, a disabled side 0.
   */
  private static GSSCredentialSpi cred(int usage)
  {
    boolean init = usage != GSSCredential.ACCEPT_ONLY;
    boolean accept = usage != GSSCredential.INITIATE_ONLY;
    return proxy(GSSCredentialSpi.class, (p, m, a) -> {
      switch (m.getName()) {
      case "getInitLifetime": return init ? 100 : 0;
      case "getAcceptLifetime": return accept ? 100 : 0;
      case "isInitiatorCredential": return init;
      case "isAcceptorCredential": return accept;
      default: return none(m);
      }
    });
  }

  /**
   * Fake MIC, for example {1, 2} becomes {1, 2, 'M'}; verifyMIC recomputes it from the message for
   * comparison.
   */
  private static byte[] mic(byte[] message)
  {
    byte[] mic = Arrays.copyOf(message, message.length + 1);
    mic[message.length] = 'M';
    return mic;
  }

  // A mechanism context done after one token each way, with integrity; it records the tokens it reads.
  private static GSSContextSpi mech(List<byte[]> received)
  {
    // One-element array so the lambda can change the established state between calls.
    boolean[] established = new boolean[1];
    return proxy(GSSContextSpi.class, (p, m, a) -> {
      switch (m.getName()) {
      case "initSecContext":
      case "acceptSecContext":
        // Stores the inner token bytes exactly as SPNEGO hands them down; tests compare them with
        // AP_REQ or AP_REP.
        received.add(((InputStream)a[0]).readAllBytes());
        established[0] = true;
        // The acceptor side answers with AP_REP, while the initiator side produces no further
        // token. Both report established after a single token each way.
        return m.getName().equals("acceptSecContext") ? AP_REP : null;
      case "isEstablished":
      case "getIntegState":
        return established[0];
      case "getMIC":
        return mic((byte[])a[0]);
      case "verifyMIC":
        // a[0] is taken as the MIC and a[3] as the message; any mismatch throws BAD_MIC.
        if (!Arrays.equals((byte[])a[0], mic((byte[])a[3]))) {
          throw new GSSException(GSSException.BAD_MIC);
        }
        return null;
      default:
        return none(m);
      }
    });
  }

  /**
   * Writes a private SPNEGOContext field by reflection; renaming the field makes getDeclaredField
   * throw NoSuchFieldException.
   */
  private static void set(SPNEGOContext context, String field, Object value) throws Exception
  {
    Field f = SPNEGOContext.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(context, value);
  }

  // An acceptor whose manager hands out mechContext for MECH.
  private static SPNEGOContext acceptor(GSSContextSpi mechContext) throws Exception
  {
    // Overrides both factories: every mechanism credential is a fake with the requested usage, and
    // every mechanism context is the given one, whatever the OID.
    GSSManagerImpl manager = new GSSManagerImpl() {
      public GSSCredentialSpi createMechCredential(GSSNameSpi name, int init, int accept, int usage, Oid mech)
      {
        return cred(usage);
      }

      public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech)
      {
        return mechContext;
      }
    };
    SPNEGOContext context = new SPNEGOContext(cred(GSSCredential.ACCEPT_ONLY));
    // Restricts the acceptor to MECH, with a credential obtained from this same manager.
    context.setNegMechs(new Oid[] { MECH }, manager.createCredential(null, 0, MECH, GSSCredential.ACCEPT_ONLY));
    set(context, "gssManager", manager);
    return context;
  }

  private static byte[] initToken(byte[] mechListMIC) throws Exception
  {
    // The mechToken is AP_REQ wrapped in a TokenHeader for MECH; all seven request flags are
    // false.
    InitNegToken init = new InitNegToken(new MechTypeList(new Oid[] { MECH }), new ContextFlags(new boolean[7]),
      new TokenHeader(MECH, AP_REQ).asn1Encode(), mechListMIC);
    // (byte)-128 is 0x80, the context-specific class. With number 0 and the constructed bit, this
    // is the [0] choice of a NegotiationToken, which carries a NegTokenInit.
    return new DerValue(DerValue.createTag((byte)-128, true, (byte)0), init.asn1Encode()).toByteArray();
  }

  private static TargNegToken targToken(byte[] token) throws Exception
  {
    DerValue v = new DerValue(token);
    // The low five bits hold the tag number; 1 marks a NegTokenResp, and any other choice fails
    // here.
    assertEquals(1, v.getTag() & 0x1F);
    return new TargNegToken(v.getData());
  }

  @Test
  public void negotiatesMechanismThroughTokens() throws Exception
  {
    List<byte[]> acceptorRead = new ArrayList<>();
    SPNEGOContext acceptor = acceptor(mech(acceptorRead));
    byte[] mechTypes = new MechTypeList(new Oid[] { MECH }).asn1Encode();
    // The MIC covers the exact DER of the offered mechTypes, which the acceptor must verify before
    // completing.
    byte[] init = initToken(mic(mechTypes));
    // The fake mechanism is established after AP_REQ, so this single call should finish the
    // acceptor.
    byte[] resp = acceptor.acceptSecContext(new ByteArrayInputStream(init), init.length);
    assertArrayEquals(AP_REQ, acceptorRead.get(0));
    assertTrue(acceptor.isEstablished());
    TargNegToken t = targToken(resp);
    // negResult 0 means accept-completed.
    assertEquals(Integer.valueOf(0), t.getNegResult());
    assertEquals(MECH, t.getSupportedMech());
    // The response token is AP_REP wrapped in a TokenHeader for MECH.
    assertArrayEquals(new TokenHeader(MECH, AP_REP).asn1Encode(), t.getResponseToken());

    List<byte[]> initiatorRead = new ArrayList<>();
    // The initiator gets a fake name and lifetime 0. Its mechContext is set directly, so the fake
    // mechanism reads the acceptor's AP_REP.
    SPNEGOContext initiator = new SPNEGOContext(proxy(GSSNameSpi.class, (p, m, a) -> none(m)),
      cred(GSSCredential.INITIATE_ONLY), 0);
    initiator.requestInteg(true);
    initiator.setNegMechs(new Oid[] { MECH }, null);
    set(initiator, "mechContext", mech(initiatorRead));
    // The response already says accept-completed and the fake mechanism needs nothing more, so no
    // token is returned.
    assertNull(initiator.initSecContext(new ByteArrayInputStream(resp), resp.length));
    assertArrayEquals(AP_REP, initiatorRead.get(0));
    assertTrue(initiator.isEstablished());
    assertEquals(MECH, initiator.getMech());

    // a mechListMIC over other bytes than the offered mechTypes: reject
    acceptor = acceptor(mech(new ArrayList<>()));
    // {0x30, 0} is an empty DER SEQUENCE, so this MIC cannot match one over the offered list.
    init = initToken(mic(new byte[] { 0x30, 0 }));
    t = targToken(acceptor.acceptSecContext(new ByteArrayInputStream(init), init.length));
    // negResult 2 means reject; no supported mechanism is named and the acceptor stays
    // unestablished.
    assertEquals(Integer.valueOf(2), t.getNegResult());
    assertNull(t.getSupportedMech());
    assertFalse(acceptor.isEstablished());
  }

  // The first offered mechanism cannot start (no usable credential), or the mechListMIC is defective: reject.
  @Test(timeout = 10000)
  public void rejectsWhenMechanismFailsOrMicIsDefective() throws Exception
  {
    byte[] init = initToken(mic(new MechTypeList(new Oid[] { MECH }).asn1Encode()));
    SPNEGOContext acceptor = acceptor(mech(new ArrayList<>()));
    // Disposing the credential set up by acceptor() leaves the first offered mechanism without a
    // usable credential.
    Field userCred = SPNEGOContext.class.getDeclaredField("userCred");
    userCred.setAccessible(true);
    ((GSSCredential)userCred.get(acceptor)).dispose();
    assertEquals(Integer.valueOf(2), targToken(acceptor.acceptSecContext(new ByteArrayInputStream(init), init.length)).getNegResult());

    GSSContextSpi mech = mech(new ArrayList<>());
    // Delegating proxy that behaves like mech, except that verifyMIC throws DEFECTIVE_TOKEN.
    acceptor = acceptor(proxy(GSSContextSpi.class, (p, m, a) -> {
      if (m.getName().equals("verifyMIC")) {
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
      }
      // Invoking the method on the other proxy passes the call into its handler.
      return m.invoke(mech, a);
    }));
    assertEquals(Integer.valueOf(2), targToken(acceptor.acceptSecContext(new ByteArrayInputStream(init), init.length)).getNegResult());
    assertFalse(acceptor.isEstablished());
  }

  @Test
  public void requestsOnAcceptorAreUnavailable() throws Exception
  {
    // Acceptor-only context: these request methods are expected to throw UNAVAILABLE rather than
    // be ignored.
    SPNEGOContext acceptor = new SPNEGOContext(cred(GSSCredential.ACCEPT_ONLY));
    try {
      acceptor.requestMutualAuth(true);
      fail();
    } catch (GSSException e) {
      assertEquals(GSSException.UNAVAILABLE, e.getMajor());
    }
    try {
      acceptor.requestLifetime(60);
      fail();
    } catch (GSSException e) {
      assertEquals(GSSException.UNAVAILABLE, e.getMajor());
    }
  }

  @Test
  public void acquireCredTriesEachMechanismOfTheCredential() throws Exception
  {
    Oid a = oid("1.3.6.1.4.1.99999.2");
    Oid b = oid("1.3.6.1.4.1.99999.3");
    List<Object> asked = new ArrayList<>();
    // Fake user credential listing mechanisms a and b. Every other call records its first argument
    // and fails with BAD_MECH, so each attempt made by acquireCred is logged.
    GSSCredential userCred = proxy(GSSCredential.class, (p, m, args) -> {
      if (m.getName().equals("getMechs")) {
        return new Oid[] { a, b };
      }
      asked.add(args[0]);
      throw new GSSException(GSSException.BAD_MECH);
    });
    SPNEGOContext context = new SPNEGOContext(cred(GSSCredential.ACCEPT_ONLY));
    context.setNegMechs(new Oid[] { MECH }, userCred);
    // acquireCred is private; when called by reflection, its exception arrives wrapped in
    // InvocationTargetException.
    Method acquire = SPNEGOContext.class.getDeclaredMethod("acquireCred", GSSManagerImpl.class, Oid.class);
    acquire.setAccessible(true);
    try {
      acquire.invoke(context, null, MECH);
      fail();
    } catch (InvocationTargetException e) {
      assertEquals(GSSException.FAILURE, ((GSSException)e.getCause()).getMajor());
    }
    // The requested mechanism is tried first, then each mechanism of the credential in getMechs
    // order. After all of them fail, the major code is FAILURE.
    assertEquals(Arrays.asList(MECH, a, b), asked);
  }
}
