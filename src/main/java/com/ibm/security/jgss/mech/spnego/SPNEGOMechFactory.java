/*
 * Creates SPNEGO names, credentials and contexts. Name handling and name types come straight from
 * a Krb5MechFactory built with the same caller, and credentials are that factory's credentials
 * wrapped in SPNEGOCredential. Every SPNEGOContext passes through context, which sets its provider
 * and caller before it is returned.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

// The SPNEGO mechanism (RFC 4178). Its names and credentials are those of the default mechanism, Kerberos.
public final class SPNEGOMechFactory
  implements MechanismFactory
{
  private final GSSCaller caller;
  private final Krb5MechFactory defaultFactory;

  public SPNEGOMechFactory(GSSCaller caller)
  {
    this.caller = caller;
    // The same caller goes to the Kerberos factory, so names and credentials are obtained for the
    // same caller as the contexts.
    this.defaultFactory = new Krb5MechFactory(caller);
  }

  public Oid getMechanismOid()
  {
    return GSSManagerImpl.MECH_TYPE_SPNEGO;
  }

  public Provider getProvider()
  {
    // No Provider; context passes this null on to each new context.
    return null;
  }

  public Oid[] getNameTypes()
  {
    return this.defaultFactory.getNameTypes();
  }

  public GSSNameSpi getNameElement(String name, Oid nameType)
    throws GSSException
  {
    return this.defaultFactory.getNameElement(name, nameType);
  }

  public GSSNameSpi getNameElement(byte[] name, Oid nameType)
    throws GSSException
  {
    return this.defaultFactory.getNameElement(name, nameType);
  }

  public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime, int acceptLifetime, int usage)
    throws GSSException
  {
    // The returned credential reports the SPNEGO Oid, while its name and lifetimes come from the
    // Kerberos credential inside it.
    return new SPNEGOCredential(this.defaultFactory.getCredentialElement(name, initLifetime, acceptLifetime, usage));
  }

  public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred, int lifetime)
    throws GSSException
  {
    // The initiator context for the peer; the other overloads create acceptor contexts, one of
    // them from an existing GSSContext, and one rebuilds a context from exported bytes.
    return context(new SPNEGOContext(peer, myInitiatorCred, lifetime));
  }

  public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
    throws GSSException
  {
    return context(new SPNEGOContext(myAcceptorCred));
  }

  public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext context)
    throws GSSException
  {
    return context(new SPNEGOContext(myAcceptorCred, context));
  }

  public GSSContextSpi getMechanismContext(byte[] exportedContext)
    throws GSSException
  {
    return context(new SPNEGOContext(exportedContext));
  }

  private SPNEGOContext context(SPNEGOContext context)
  {
    // Set before the context is handed out, so every creation path gets the same provider and
    // caller.
    context.setProvider(getProvider());
    context.setCaller(this.caller);
    return context;
  }
}
