/*
 * Wraps one mechanism credential and forwards the name, lifetime, usage and dispose calls to it,
 * while getMechanism answers with the SPNEGO Oid.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

// The SPNEGO credential element: the default mechanism's credential under the SPNEGO Oid. The credentials
// of the negotiated mechanisms reach SPNEGOContext through setNegMechs.
class SPNEGOCredential
  implements GSSCredentialSpi
{
  private GSSCredentialSpi mechCred;

  SPNEGOCredential(GSSCredentialSpi mechCred)
  {
    this.mechCred = mechCred;
  }

  public GSSNameSpi getName()
    throws GSSException
  {
    return this.mechCred.getName();
  }

  public int getInitLifetime()
    throws GSSException
  {
    return this.mechCred.getInitLifetime();
  }

  public int getAcceptLifetime()
    throws GSSException
  {
    return this.mechCred.getAcceptLifetime();
  }

  public boolean isInitiatorCredential()
    throws GSSException
  {
    return this.mechCred.isInitiatorCredential();
  }

  public boolean isAcceptorCredential()
    throws GSSException
  {
    return this.mechCred.isAcceptorCredential();
  }

  public Oid getMechanism()
  {
    // Reports SPNEGO, not the wrapped credential's mechanism, so callers see it as an SPNEGO
    // credential.
    return GSSManagerImpl.MECH_TYPE_SPNEGO;
  }

  public void dispose()
    throws GSSException
  {
    // Disposes the wrapped credential; this object still holds the reference afterwards.
    this.mechCred.dispose();
  }
}
