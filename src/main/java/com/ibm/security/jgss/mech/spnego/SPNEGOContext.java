/*
 * Implements a SPNEGO security context that negotiates an underlying mechanism and then forwards
 * all per-message work to that mechanism's context. An initiator sends an InitNegToken listing
 * mechSet with an optimistic token from the first mechanism that starts, then handles TargNegToken
 * replies in handleTargToken. An acceptor parses the initiator's token in handleInitToken, picks
 * an offered mechanism it supports and answers with a TargNegToken. Both roles share mechContext,
 * negMech, reqFlags and established: until established is true the flag getters report requested
 * flags and protection calls throw. The request methods work only before the first initSecContext
 * or acceptSecContext call.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.ExtendedGSSContext;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSCredentialImpl;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * The role is fixed by the constructor used: the one-argument and parent-context constructors make
 * an acceptor, the name-based constructor makes an initiator, and setNegMechs must supply the
 * candidate mechanisms and the user credential before the first token is built or read.
 */
public class SPNEGOContext
  implements GSSContextSpi
{
  private Provider provider;
  private GSSNameSpi peerName;
  private GSSCredentialSpi credential;
  /**
   * Lifetime in seconds: taken from the credential's accept lifetime for an acceptor, or from the
   * caller for an initiator; once established, getLifetime reduces it by the seconds elapsed since
   * startTime.
   */
  private int lifetime;
  /**
   * Seconds since the epoch at construction, the base from which the remaining lifetime is
   * computed.
   */
  private long startTime;
  private boolean disposed;
  private boolean established;
  /**
   * Cleared by the first initSecContext or acceptSecContext call; every request method throws
   * UNAVAILABLE once it is false.
   */
  private boolean fresh = true;
  private static Debug debug;
  /**
   * When an initiator's first offered mechanism has this string form, the acceptor runs
   * TARGET_MECH_OID instead and labels its replies with TARGET_MECH_OID.
   */
  private final String MAPPED_MECH_OID = strings[5];
  private final String TARGET_MECH_OID = strings[4];
  /**
   * Read once per instance; this works only because the static block creates debug before any
   * constructor runs.
   */
  private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);

  /**
   * Requested flags by index: 0 anonymity, 1 confidentiality, 2 credential delegation, 3
   * integrity, 4 mutual authentication, 5 replay detection, 6 sequence detection. An acceptor
   * overwrites them with the flags in the initiator's token.
   */
  private boolean[] reqFlags = new boolean[7];
  /**
   * Copy of the caller's requests taken before applyFlags may clear entries, so a retry or a
   * mechanism switch can start again from the original requests.
   */
  private boolean[] savedReqFlags = new boolean[7];
  /**
   * Candidate mechanisms; buildInitToken swaps the chosen one to index 0, and both MIC helpers
   * encode this array in its current order, so it must not be reordered after the first token is
   * sent.
   */
  private Oid[] mechSet;
  /**
   * Acceptor only: the mechanism list as received from the initiator, kept so later tokens can
   * sign or verify the MIC over exactly those bytes.
   */
  private MechTypeList mechTypeList;
  private GSSCredential userCred;
  private GSSManagerImpl gssManager;
  /**
   * The negotiated mechanism's context; replaced by each initMech call and disposed on rejection
   * or dispose.
   */
  private GSSContextSpi mechContext;
  private boolean initiator;
  /**
   * Mechanism agreed with the peer; getMech reports it once established, and a non-initial
   * acceptor token is refused while it is null.
   */
  private Oid negMech;
  /**
   * Set when the acceptor substituted TARGET_MECH_OID for MAPPED_MECH_OID, so later tokens strip
   * and re-add the TARGET_MECH_OID token header.
   */
  private boolean mechMapped = false;
  /**
   * Optional parent context passed to the acceptor-side mechanism context when one is created.
   */
  private GSSContext parentContext;
  private GSSCaller caller = GSSCaller.CALLER_UNKNOWN;
  /**
   * Delegation-policy request, forwarded to the mechanism context by applyFlags.
   */
  private boolean delegPolicy = false;
  private static final String[] strings;

  public void setCaller(GSSCaller caller)
  {
    this.caller = caller;
  }

  public Provider getProvider()
  {
    return this.provider;
  }

  /**
   * Acceptor constructor: rejects a null credential, one with no accept lifetime left, or one not
   * usable for accepting; the context lifetime copies the credential's accept lifetime.
   */
  public SPNEGOContext(GSSCredentialSpi credential)
    throws GSSException
  {
    if (credential == null) {
      throw new GSSException(GSSException.NO_CRED);
    }

    if (0 >= credential.getAcceptLifetime()) {
      throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
    }

    if (!credential.isAcceptorCredential()) {
      throw new GSSException(GSSException.NO_CRED, 0, strings[38]);
    }

    this.credential = credential;
    this.initiator = false;
    this.lifetime = this.credential.getAcceptLifetime();

    this.startTime = (System.currentTimeMillis() / 1000L);
  }

  /**
   * Same checks as the acceptor constructor, additionally remembering the parent context that
   * initMech hands to the acceptor-side mechanism context.
   */
  public SPNEGOContext(GSSCredentialSpi credential, GSSContext context)
    throws GSSException
  {
    this(credential);
    this.parentContext = context;
  }

  /**
   * Initiator constructor: needs a target name and a credential that can still initiate; unlike
   * the acceptor, the lifetime comes from the caller rather than the credential.
   */
  public SPNEGOContext(GSSNameSpi peerName, GSSCredentialSpi credential, int lifetime)
    throws GSSException
  {
    if (peerName == null) {
      throw new GSSException(GSSException.BAD_NAME, 0, strings[36]);
    }

    if (credential == null) {
      throw new GSSException(GSSException.NO_CRED);
    }

    this.credential = credential;

    if (0 >= this.credential.getInitLifetime()) {
      throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
    }

    if (!this.credential.isInitiatorCredential()) {
      throw new GSSException(GSSException.NO_CRED, 0, strings[37]);
    }

    this.peerName = peerName;

    this.lifetime = lifetime;

    this.startTime = (System.currentTimeMillis() / 1000L);

    this.initiator = true;
  }

  public SPNEGOContext(byte[] token)
    throws GSSException
  {
    // Building a context from an exported token is not supported; this constructor always throws.
    throw new GSSException(GSSException.UNAVAILABLE, 0, strings[3]);
  }

  public void requestMutualAuth(boolean flag)
    throws GSSException
  {
    // Every request method follows this rule: only an initiator may set it, and only before the
    // exchange starts; the value is held in reqFlags and pushed to the mechanism context by
    // applyFlags.
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[4] = flag;
  }

  public void requestReplayDet(boolean flag)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[5] = flag;
  }

  public void requestSequenceDet(boolean flag)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[6] = flag;
  }

  public void requestCredDeleg(boolean flag)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[2] = flag;
  }

  public void requestAnonymity(boolean flag)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[0] = flag;
  }

  public void requestConf(boolean flag)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[1] = flag;
  }

  public void requestInteg(boolean flag)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.reqFlags[3] = flag;
  }

  public void requestLifetime(int lifetime)
    throws GSSException
  {
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    // Also feeds getLifetime before establishment, and therefore the lifetimes used when initMech
    // creates mechanism contexts and createMechCred creates credentials.
    this.lifetime = lifetime;
  }

  public void setChannelBinding(ChannelBinding binding)
    throws GSSException
  {
    // Channel bindings go to the negotiated mechanism, so they can only be set once it exists and
    // the context is established.
    if (!this.established)
      throw new GSSException(GSSException.UNAVAILABLE, 0, strings[3]);
    this.mechContext.setChannelBinding(binding);
  }

  public void setNegMechs(Oid[] mechs, GSSCredential cred)
    throws GSSException
  {
    // The array is cloned because buildInitToken reorders it in place; a null array makes this
    // call fail.
    this.mechSet = mechs.clone();
    this.userCred = cred;
  }

  public boolean getCredDelegState()
  {
    // Each state getter returns the requested flag until establishment and the mechanism context's
    // actual state afterwards.
    if (!this.established) {
      return this.reqFlags[2];
    }

    return this.mechContext.getCredDelegState();
  }

  public boolean getMutualAuthState()
  {
    if (!this.established) {
      return this.reqFlags[4];
    }

    return this.mechContext.getMutualAuthState();
  }

  public boolean getReplayDetState()
  {
    if (!this.established) {
      return this.reqFlags[5];
    }

    return this.mechContext.getReplayDetState();
  }

  public boolean getSequenceDetState()
  {
    if (!this.established) {
      return this.reqFlags[6];
    }

    return this.mechContext.getSequenceDetState();
  }

  public boolean getAnonymityState()
  {
    if (!this.established) {
      return this.reqFlags[0];
    }

    return this.mechContext.getAnonymityState();
  }

  public boolean isTransferable()
    throws GSSException
  {
    if (!this.established) {
      return false;
    }

    return this.mechContext.isTransferable();
  }

  public boolean isProtReady()
  {
    if (!this.established) {
      return false;
    }

    return this.mechContext.isProtReady();
  }

  public boolean getConfState()
  {
    if (!this.established) {
      return this.reqFlags[1];
    }

    return this.mechContext.getConfState();
  }

  public boolean getIntegState()
  {
    if (!this.established) {
      return this.reqFlags[3];
    }

    return this.mechContext.getIntegState();
  }

  public int getLifetime()
  {
    if (!this.established) {
      return this.lifetime;
    }

    // The remaining time is the smaller of the mechanism's lifetime and this context's own budget;
    // with startTime 1000, lifetime 600 and a current time of 1200 seconds the budget is 400, so a
    // mechanism reporting 300 gives 300.
    return Math.min(this.mechContext.getLifetime(), (int)(this.startTime + this.lifetime - System.currentTimeMillis() / 1000L));
  }

  public boolean isEstablished()
  {
    return this.established;
  }

  public GSSNameSpi getSrcName()
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.getSrcName();
    }

    // Before establishment only an initiator knows the source name, namely its own credential's
    // name.
    if (!this.initiator) {
      throw new GSSException(GSSException.FAILURE);
    }

    return this.credential.getName();
  }

  public GSSNameSpi getTargName()
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.getTargName();
    }

    // Before establishment the initiator's target is the peer name it was given, and the
    // acceptor's target is its own credential's name.
    if (this.initiator) {
      return this.peerName;
    }

    return this.credential.getName();
  }

  public Oid getMech()
    throws GSSException
  {
    // Until negotiation completes the context identifies itself as SPNEGO rather than the
    // underlying mechanism.
    if (this.established) {
      return this.negMech;
    }

    return GSSManagerImpl.MECH_TYPE_SPNEGO;
  }

  public GSSCredentialSpi getDelegCred()
    throws GSSException
  {
    // Delegated credentials exist only on the accepting side, after establishment.
    if ((!this.established) || (this.initiator)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    return this.mechContext.getDelegCred();
  }

  public byte[] initSecContext(InputStream input, int length)
    throws GSSException
  {
    // Cleared before any check, so even a failed call ends the window for flag requests.
    this.fresh = false;
    byte[] token = null;

    // A null input means the first call: an initiator that has not been disposed builds the
    // initial token.
    if (input == null) {
      if ((this.initiator) && (!this.disposed))
      {
        try {
          token = buildInitToken();
        } catch (IOException e) {
          throw new GSSException(GSSException.NO_CONTEXT, 0, e.getMessage());
        } catch (GSSException e) {
          throw e;
        }

        return token;
      }

      throw new GSSException(GSSException.NO_CONTEXT);
    }
    try
    {
      // The whole stream is read, and a token shorter than the declared length is rejected; a
      // longer one is accepted.
      token = readAll(input);
    } catch (IOException e) {
      throw new GSSException(GSSException.FAILURE, 0, strings[41]);
    }

    if (token.length < length) {
      throw new GSSException(GSSException.FAILURE, 0, strings[42]);
    }
    try
    {
      // Parse and I/O failures from handleTargToken are reported as FAILURE, while GSS errors pass
      // through unchanged.
      token = handleTargToken(token);
    } catch (IOException e) {
      throw new GSSException(GSSException.FAILURE, 0, strings[41]);
    } catch (GSSException e) {
      throw e;
    }

    return token;
  }

  public byte[] acceptSecContext(InputStream input, int length)
    throws GSSException
  {
    this.fresh = false;
    byte[] token = null;
    byte[] response = null;

    // Only a live acceptor may accept; an initiator or a disposed context gets NO_CONTEXT.
    if ((!this.initiator) && (!this.disposed))
    {
      try {
        token = readAll(input);
      } catch (IOException e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[41]);
      }

      if (token.length < length) {
        throw new GSSException(GSSException.FAILURE, 0, strings[42]);
      }
      try
      {
        DerValue derValue = new DerValue(token);

        // Every token reaching the acceptor must carry context tag 0, the InitNegToken wrapper;
        // the low five bits hold the tag number.
        if ((derValue.getTag() & 0x1F) != 0) {
          throw new GSSException(GSSException.FAILURE, 0, strings[51]);
        }

        InitNegToken initToken = new InitNegToken(derValue.getData());

        response = handleInitToken(initToken);
      } catch (IOException e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[41]);
      } catch (GSSException e) {
        throw e;
      }

      return response;
    }

    throw new GSSException(GSSException.NO_CONTEXT);
  }

  public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public void wrap(InputStream input, OutputStream output, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      this.mechContext.wrap(input, output, prop);
    } else {
      throw new GSSException(GSSException.UNAVAILABLE);
    }
  }

  public byte[] wrap(byte[] data, int offset, int length, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.wrap(data, offset, length, prop);
    }

    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public int wrap(byte[] data, int offset, int length, byte[] output, int outputOffset, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      debug.out(Debug.OPTS_CAT_CONTEXT, strings[8]);
      byte[] wrapped = this.mechContext.wrap(data, offset, length, prop);

      // A null result or null output buffer yields 0 bytes written rather than an error.
      if ((wrapped == null) || (output == null)) {
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[6]);
        return 0;
      }
      // The wrapped token must fit after outputOffset: a 100-byte buffer with offset 90 leaves 10
      // bytes, so a 16-byte token is rejected.
      if (output.length - outputOffset < wrapped.length) {
        throw new GSSException(GSSException.FAILURE, 0, strings[7] + wrapped + strings[9] + strings[10]);
      }

      System.arraycopy(wrapped, 0, output, outputOffset, wrapped.length);
      return wrapped.length;
    }

    throw new GSSException(GSSException.UNAVAILABLE, 0, strings[3]);
  }

  public void wrap(byte[] data, int offset, int length, OutputStream output, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      byte[] wrapped = this.mechContext.wrap(data, offset, length, prop);

      // The stream variant silently writes nothing when the mechanism returns null or no stream is
      // given.
      if ((wrapped == null) || (output == null)) {
        return;
      }
      try
      {
        output.write(wrapped);
        output.flush();
      } catch (IOException e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[11] + e.toString());
      }
    } else {
      throw new GSSException(GSSException.UNAVAILABLE);
    }
  }

  public void unwrap(InputStream input, OutputStream output, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      this.mechContext.unwrap(input, output, prop);
    } else {
      throw new GSSException(GSSException.UNAVAILABLE);
    }
  }

  public byte[] unwrap(byte[] data, int offset, int length, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.unwrap(data, offset, length, prop);
    }

    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public int unwrap(byte[] data, int offset, int length, byte[] output, int outputOffset, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      byte[] unwrapped = this.mechContext.unwrap(data, offset, length, prop);

      if ((unwrapped == null) || (output == null)) {
        return 0;
      }
      if (output.length - outputOffset < unwrapped.length) {
        throw new GSSException(GSSException.FAILURE, 0, strings[7] + unwrapped + strings[9] + strings[10]);
      }

      System.arraycopy(unwrapped, 0, output, outputOffset, unwrapped.length);
      return unwrapped.length;
    }

    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public int unwrap(InputStream input, byte[] output, int outputOffset, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      byte[] data = null;
      try {
        data = readAll(input);
      } catch (IOException e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[18]);
      }

      // Reads the entire stream into memory, then reuses the array-based unwrap with its size
      // check.
      return unwrap(data, 0, data.length, output, outputOffset, prop);
    }

    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public void getMIC(InputStream input, OutputStream output, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      this.mechContext.getMIC(input, output, prop);
    } else {
      throw new GSSException(GSSException.UNAVAILABLE);
    }
  }

  public byte[] getMIC(byte[] data, int offset, int length, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.getMIC(data, offset, length, prop);
    }

    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public void verifyMIC(InputStream tokenInput, InputStream messageInput, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      this.mechContext.verifyMIC(tokenInput, messageInput, prop);
    } else {
      throw new GSSException(GSSException.UNAVAILABLE);
    }
  }

  public void verifyMIC(byte[] token, int tokenOffset, int tokenLength, byte[] message, int messageOffset, int messageLength, MessageProp prop)
    throws GSSException
  {
    if (this.established) {
      this.mechContext.verifyMIC(token, tokenOffset, tokenLength, message, messageOffset, messageLength, prop);
    } else {
      throw new GSSException(GSSException.UNAVAILABLE);
    }
  }

  public byte[] export()
    throws GSSException
  {
    if (this.established) {
      return this.mechContext.export();
    }

    throw new GSSException(GSSException.UNAVAILABLE, 0, strings[17]);
  }

  public void dispose()
    throws GSSException
  {
    // After this, init and accept calls throw NO_CONTEXT and per-message calls throw UNAVAILABLE,
    // because established is false.
    this.disposed = true;
    this.credential = null;
    this.peerName = null;
    this.established = false;

    if (this.mechContext != null) {
      this.mechContext.dispose();
      this.mechContext = null;
    }
  }

  void setProvider(Provider provider)
  {
    this.provider = provider;
  }

  private byte[] readAll(InputStream input)
    throws IOException
  {
    // Reads 8192-byte chunks until end of stream, so the result holds every remaining byte no
    // matter how the stream splits its reads.
    byte[] buffer = new byte[8192];

    ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
    int count = 0;

    output.reset();

    while ((count = input.read(buffer, 0, buffer.length)) != -1) {
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  private void initMech(Oid mech) throws GSSException
  {
    // The manager is created lazily on first use and reused for every later mechanism attempt.
    if (this.gssManager == null) {
      try {
        this.gssManager = new GSSManagerImpl(this.caller);
      } catch (ClassCastException e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[14]);
      } catch (Exception e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[14]);
      }
    }
    // Any earlier mechanism context is disposed first, so switching mechanisms never leaves two
    // live contexts.
    if (this.mechContext != null) {
      this.mechContext.dispose();
      this.mechContext = null;
    }

    GSSCredentialImpl credImpl = null;
    try {
      // The user credential from setNegMechs must be a GSSCredentialImpl so that per-mechanism
      // elements can be extracted.
      credImpl = (GSSCredentialImpl)this.userCred;
    } catch (ClassCastException e) {
      throw new GSSException(GSSException.FAILURE, 0, strings[15]);
    }

    GSSCredentialSpi mechCred = null;
    GSSNameImpl targetName = null;

    if (this.initiator)
    {
      try {
        targetName = this.gssManager.createName(this.peerName);

        // The target name is canonicalized for this mechanism only if it has no mechanism-specific
        // form yet.
        if (targetName.getMechName(mech) == null)
          targetName.canonicalize(mech);
      }
      catch (GSSException e)
      {
        throw new GSSException(GSSException.FAILURE, 1, strings[13]);
      }

      try
      {
        // The initiator first tries an initiate-only element, then an initiate-and-accept one; a
        // GSS error at either step just moves on to the next option.
        mechCred = credImpl.getCred(mech, GSSCredential.INITIATE_ONLY);
        if (mechCred != null) {
          this.mechContext = this.gssManager.createMechContext(targetName.getMechName(mech), mechCred, getLifetime(), mech);

          return;
        }
      }
      catch (GSSException e)
      {
        mechCred = null;
      }

      try
      {
        if (mechCred == null) {
          mechCred = credImpl.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
          if (mechCred != null) {
            this.mechContext = this.gssManager.createMechContext(targetName.getMechName(mech), mechCred, getLifetime(), mech);
            return;
          }
        }
      }
      catch (GSSException e)
      {
        mechCred = null;
      }
    }
    else {
      // The acceptor mirrors the initiator: accept-only first, then initiate-and-accept, each
      // attached to the parent context when one was given.
      try {
        mechCred = credImpl.getCred(mech, GSSCredential.ACCEPT_ONLY);
        if (mechCred != null) {
          if (this.parentContext != null)
            this.mechContext = this.gssManager.createMechContext(mechCred, mech, this.parentContext);
          else
            this.mechContext = this.gssManager.createMechContext(mechCred, mech);
          return;
        }
      } catch (GSSException e) {
        mechCred = null;
      }
      try
      {
        if (mechCred == null) {
          mechCred = credImpl.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
          if (mechCred != null) {
            if (this.parentContext != null)
              this.mechContext = this.gssManager.createMechContext(mechCred, mech, this.parentContext);
            else
              this.mechContext = this.gssManager.createMechContext(mechCred, mech);
            return;
          }
        }
      }
      catch (GSSException e) {
        mechCred = null;
      }
    }

    // When the user credential has no usable element for this mechanism, acquireCred tries to
    // create one; that either returns a credential or throws.
    if (mechCred == null) {
      mechCred = acquireCred(this.gssManager, mech);
    }
    if (mechCred != null) {
      if (this.initiator) {
        this.mechContext = this.gssManager.createMechContext(targetName.getMechName(mech), mechCred, getLifetime(), mech);
      } else if (this.parentContext != null) {
        this.mechContext = this.gssManager.createMechContext(mechCred, mech, this.parentContext);
      } else {
        this.mechContext = this.gssManager.createMechContext(mechCred, mech);
      }
    }
    else
      throw new GSSException(GSSException.FAILURE, 0, strings[16]);
  }

  /**
   * Derives a mechanism credential from the user credential's names: first its name for this
   * mechanism, otherwise each of its mechanisms' names canonicalized to this mechanism, returning
   * the first that succeeds.
   */
  private GSSCredentialSpi acquireCred(GSSManagerImpl manager, Oid mech) throws GSSException
  {
    GSSCredentialSpi mechCred = null;
    try
    {
      try
      {
        return createMechCred(manager, ((GSSNameImpl)this.userCred.getName(mech)).getMechName(mech), mech);
      }
      catch (GSSException e)
      {
        if (mechCred == null) {
          // Each failing candidate is skipped silently; only when all fail does the method fall
          // through to the final FAILURE.
          Oid[] credMechs = this.userCred.getMechs();
          for (int index = 0; index < credMechs.length; index++) {
            try {
              GSSNameImpl credName = (GSSNameImpl)this.userCred.getName(credMechs[index]).canonicalize(mech);
              return createMechCred(manager, credName.getMechName(mech), mech);
            } catch (GSSException next) {
            }
          }
        }
      }
    }
    catch (ClassCastException e) {
      // A name that is not a GSSNameImpl is reported as a failure instead of a ClassCastException.
      throw new GSSException(GSSException.FAILURE, 0, strings[54]);
    }
    throw new GSSException(GSSException.FAILURE, 0, strings[55]);
  }

  private GSSCredentialSpi createMechCred(GSSManagerImpl manager, GSSNameSpi name, Oid mech)
    throws GSSException
  {
    // Both lifetimes use the context lifetime; only the usage differs by role.
    int initLifetime = getLifetime();
    int acceptLifetime = getLifetime();

    if (this.initiator) {
      return manager.createMechCredential(name, initLifetime, acceptLifetime, GSSCredential.INITIATE_ONLY, mech);
    }

    return manager.createMechCredential(name, initLifetime, acceptLifetime, GSSCredential.ACCEPT_ONLY, mech);
  }

  /**
   * Creates the mechanism context without trying credential elements, mapping any creation error
   * to FAILURE; the acceptor branch ignores any parent context.
   */
  private void createMechContext(GSSManagerImpl manager, Oid mech, GSSCredentialSpi mechCred)
    throws GSSException
  {
    GSSNameImpl targetName;
    if (this.initiator) {
      targetName = null;
      try {
        targetName = manager.createName(this.peerName);
        if (targetName.getMechName(mech) == null)
          targetName.canonicalize(mech);
      }
      catch (GSSException e)
      {
        throw new GSSException(GSSException.FAILURE, 1, strings[13]);
      }

      try
      {
        this.mechContext = manager.createMechContext(targetName.getMechName(mech), mechCred, getLifetime(), mech);
      }
      catch (GSSException e)
      {
        throw new GSSException(GSSException.FAILURE, 0, strings[12]);
      }
    }
    else
    {
      try {
        this.mechContext = manager.createMechContext(mechCred, mech);
      }
      catch (GSSException e) {
        throw new GSSException(GSSException.FAILURE, 0, strings[12]);
      }
    }
  }

  private byte[] buildInitToken()
    throws GSSException, IOException
  {
    InitNegToken initToken = null;
    DerValue derValue = null;
    byte[] mechToken = null;
    byte[] mechListMIC = null;
    int retry = 0;
    int index = -1;

    // Snapshot of the caller's requests before applyFlags clears the ones a mechanism refuses, so
    // each retried mechanism starts from the original requests.
    this.savedReqFlags = this.reqFlags.clone();
    boolean flagsChanged = false;
    do
    {
      // Restores the original requests only if the previous attempt's applyFlags cleared some of
      // them.
      if (flagsChanged) {
        this.reqFlags = this.savedReqFlags.clone();
      }

      // Starts one past the last tried index, so a mechanism that failed is never retried. With
      // [A,B,C], if A fails to start and B starts, index is 1 and the swap gives [B,A,C]; if B's
      // token then fails, the next search starts at 2, picks C and gives [C,A,B].
      index = selectMech(index + 1);

      if (index == -1)
      {
        throw new GSSException(GSSException.FAILURE, 0, strings[2]);
      }
      // Move the selected mechanism to the front of the list.
      if (index > 0) {
        Oid selectedMech = this.mechSet[index];
        this.mechSet[index] = this.mechSet[0];
        this.mechSet[0] = selectedMech;
      }

      // Flags refused by the mechanism are cleared in reqFlags, so the ContextFlags sent below
      // reflect what the chosen mechanism accepted.
      flagsChanged = applyFlags(this.reqFlags);

      retry = 0;
      try {
        // The optimistic mechanism token is labeled with the OID now at index 0, the same
        // mechanism listed first in mechTypes.
        mechToken = this.mechContext.initSecContext(null, 0);
        if (mechToken != null)
          mechToken = new TokenHeader(this.mechSet[0], mechToken).asn1Encode();
      } catch (GSSException e) {
        // A mechanism that cannot produce its first token causes another pass with the next
        // candidate.
        retry = 1;
      }
      ContextFlags contextFlags = new ContextFlags(this.reqFlags);
      MechTypeList mechTypes = new MechTypeList(this.mechSet);

      // A MIC over the mechanism list is only possible if the mechanism finished in a single step
      // and offers integrity.
      if ((this.mechContext.isEstablished()) && (getIntegState())) {
        mechListMIC = createMechListMIC();
      }

      try
      {
        initToken = new InitNegToken(mechTypes, contextFlags, mechToken, mechListMIC);

        // The InitNegToken is wrapped in constructed context tag 0, which acceptSecContext checks
        // on the other side.
        derValue = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), initToken.asn1Encode());
      }
      catch (IOException e) {
        retry = 1;
      }
    }while (retry != 0);

    if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(strings[0]);
      for (int k = 0; k < this.mechSet.length; k++) {
        buffer.append(strings[1] + this.mechSet[k].toString());
      }
      debug.out(Debug.OPTS_CAT_CONTEXT, buffer.toString());
    }

    return derValue.toByteArray();
  }

  /**
   * Returns the first index at or after startIndex whose mechanism context can be created, leaving
   * mechContext set for it; returns -1 when none can.
   */
  private int selectMech(int startIndex) { for (int i = startIndex; i < this.mechSet.length; i++)
      try {
        initMech(this.mechSet[i]);
        return i;
      } catch (GSSException e) {
        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
          e.printStackTrace();
        }
      }
    return -1;
  }

  private byte[] handleInitToken(InitNegToken initToken)
    throws IOException, GSSException
  {
    byte[] mechToken = initToken.getMechToken();
    byte[] mechListMIC = initToken.getMechListMIC();
    ContextFlags contextFlags = initToken.getReqFlags();
    MechTypeList mechTypes = initToken.getMechTypes();
    // Flags from the initiator's token replace the acceptor's, so the state getters report the
    // initiator's requests until establishment.
    if (contextFlags != null) {
      for (int i = 0; i < this.reqFlags.length; i++) {
        this.reqFlags[i] = contextFlags.getFlag(i);
      }
    }
    // Only the first initiator token carries mechTypes; later tokens skip negotiation and go to
    // the continuation path below.
    if (mechTypes != null) {
      this.mechTypeList = mechTypes;
      Oid[] offeredMechs = mechTypes.getMechs();

      if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[21]);

        for (int i = 0; i < this.mechSet.length; i++) {
          debug.out(Debug.OPTS_CAT_CONTEXT, this.mechSet[i].toString());
        }
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[29]);

        for (int i = 0; i < offeredMechs.length; i++) {
          debug.out(Debug.OPTS_CAT_CONTEXT, offeredMechs[i].toString());
        }
      }

      int selected = -1;

      // Each pass searches from one past the previous choice; a pass that cannot return a reply
      // advances past that choice, and a pass that finds nothing sends a reject.
      while (selected < offeredMechs.length) {
        int start = selected + 1;
        selected = -1;

        List<Oid> supportedMechs = Arrays.asList(this.mechSet);

        // The mapped OID is accepted in first position even though it is not in mechSet, and only
        // on the first pass.
        if ((offeredMechs[0].toString().equals(this.MAPPED_MECH_OID)) && (start == 0)) {
          if (debug.on(Debug.OPTS_CAT_CONTEXT))
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[22]);
          selected = 0;
        }
        else {
          // Picks the first offered mechanism, from start onward, that this side supports and that
          // is not SPNEGO itself.
          for (int j = start; j < offeredMechs.length; j++) {
            if ((supportedMechs.contains(offeredMechs[j])) && (!offeredMechs[j].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)))
            {
              selected = j;
              break;
            }
          }
        }
        // breaking out with selected -1 sends the reject below
        firstMech:
        if (selected == 0)
        {
          // Choice 0 means the initiator's optimistic token, if any, belongs to this mechanism and
          // can be answered directly.
          byte[] responseToken = null;
          byte[] responseMIC = null;
          try {
            if (offeredMechs[0].toString().equals(this.MAPPED_MECH_OID)) {
              debug.out(Debug.OPTS_CAT_CONTEXT, strings[24]);
              this.mechMapped = true;
              initMech(new Oid(this.TARGET_MECH_OID));
            } else {
              initMech(offeredMechs[0]);
            }
            if (mechToken == null)
              try {
                // With no optimistic token the mechanism is asked for an opening token; a
                // defective-token or failure error drops the choice, while other errors just leave
                // no response token.
                responseToken = this.mechContext.acceptSecContext(null, 0);
                if (responseToken != null) {
                  if (this.mechMapped)
                    responseToken = new TokenHeader(new Oid(this.TARGET_MECH_OID), responseToken).asn1Encode();
                  else {
                    responseToken = new TokenHeader(offeredMechs[0], responseToken).asn1Encode();
                  }
                }
              }
              catch (GSSException e)
              {
                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                  e.printStackTrace();
                }
                if ((e.getMajor() == GSSException.DEFECTIVE_TOKEN) || (e.getMajor() == GSSException.FAILURE))
                {
                  selected = -1;
                }
                responseToken = null;
              }
            else {
              // The optimistic token carries a mechanism token header; only the inner token is
              // passed to the mechanism, and the reply is given the matching header.
              byte[] innerToken = new TokenHeader(mechToken, true).getMechToken();
              debug.out(Debug.OPTS_CAT_CONTEXT, strings[34]);
              responseToken = this.mechContext.acceptSecContext(new ByteArrayInputStream(innerToken), innerToken.length);

              debug.out(Debug.OPTS_CAT_CONTEXT, strings[23]);

              if (responseToken != null) {
                if (this.mechMapped)
                  responseToken = new TokenHeader(new Oid(this.TARGET_MECH_OID), responseToken).asn1Encode();
                else {
                  responseToken = new TokenHeader(offeredMechs[0], responseToken).asn1Encode();
                }
              }
              else debug.out(Debug.OPTS_CAT_CONTEXT, strings[33]);
            }
            this.negMech = offeredMechs[0];
          }
          catch (GSSException e) {
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
              e.printStackTrace();
            }
            // Errors other than defective token or failure move on to the next offered mechanism;
            // those two send the reject instead.
            if ((e.getMajor() != GSSException.DEFECTIVE_TOKEN) && (e.getMajor() != GSSException.FAILURE))
            {
              continue;
            }
            selected = -1;
            break firstMech;
          }

          // If the mechanism completed in one step, the mechanism-list MIC is checked when the
          // initiator sent one, otherwise this side produces its own over the received list.
          if (this.mechContext.isEstablished()) {
            if (this.mechContext.getIntegState()) {
              debug.out(Debug.OPTS_CAT_CONTEXT, strings[35]);
              byte[] mechTypeBytes = mechTypes.asn1Encode();
              if (mechListMIC != null) {
                try {
                  this.mechContext.verifyMIC(mechListMIC, 0, mechListMIC.length, mechTypeBytes, 0, mechTypeBytes.length, new MessageProp(true));
                } catch (GSSException e) {
                  if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                    e.printStackTrace();
                  }
                  if ((e.getMajor() != GSSException.DEFECTIVE_TOKEN) && (e.getMajor() != GSSException.FAILURE))
                  {
                    continue;
                  }
                  selected = -1;
                  break firstMech;
                }

              }
              else
              {
                try
                {
                  responseMIC = this.mechContext.getMIC(mechTypeBytes, 0, mechTypeBytes.length, null);
                }
                catch (Exception e) {
                  if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                    e.printStackTrace();
                  }
                  continue;
                }
              }
            }
            this.established = true;
          }

          // negResult 0 reports completion and 1 that more tokens are needed; a completed reply
          // carries no MIC.
          int negResult = 0;
          if (this.established) {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[31]);
            negResult = 0;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[25]);
            responseMIC = null;
          } else {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[28]);
            negResult = 1;
          }
          try {
            byte[] encoded = new TargNegToken(new Integer(negResult), offeredMechs[0], responseToken, responseMIC).asn1Encode();

            DerValue derValue = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), encoded);

            debug.out(Debug.OPTS_CAT_CONTEXT, strings[30]);
            // An encoding failure abandons this choice and the loop continues with later offered
            // mechanisms.
            return derValue.toByteArray(); } catch (IOException e) {
          }
          continue;
        }
        // A later choice means the optimistic token is unusable, so the reply names the chosen
        // mechanism with negResult 1 and lets the initiator restart with it.
        if (selected > 0) {
          try {
            initMech(offeredMechs[selected]);
            byte[] responseToken = null;
            try { responseToken = this.mechContext.acceptSecContext(null, 0);

              // The opening token gets a header only in the mapped case; otherwise it is sent
              // unwrapped.
              if ((responseToken != null) && 
                (this.mechMapped))
                responseToken = new TokenHeader(new Oid(this.TARGET_MECH_OID), responseToken).asn1Encode();
            }
            catch (GSSException e)
            {
              responseToken = null;
            }

            byte[] encoded = new TargNegToken(new Integer(1), offeredMechs[selected], responseToken, null).asn1Encode();

            DerValue derValue = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), encoded);

            this.negMech = offeredMechs[selected];
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[26] + offeredMechs[selected]);
            return derValue.toByteArray(); } catch (Exception e) {
          }
          continue;
        }

        // Nothing acceptable was offered: reply with negResult 2, forget the mechanism and drop
        // any partly built mechanism context.
        if (selected == -1) {
          byte[] encoded = new TargNegToken(new Integer(2), null, null, null).asn1Encode();

          DerValue derValue = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), encoded);
          this.negMech = null;
          if (this.mechContext != null) {
            this.mechContext.dispose();
            this.mechContext = null;
          }
          this.established = false;
          debug.out(Debug.OPTS_CAT_CONTEXT, strings[27]);
          return derValue.toByteArray();
        }
      }
      return null;
    }
    // A continuation token is only valid after the first token fixed the mechanism.
    if (this.negMech == null) {
      throw new GSSException(GSSException.FAILURE, 0, strings[32]);
    }
    byte[] responseMIC = null;
    byte[] responseToken;

    // In the mapped case the initiator's token carries a TARGET_MECH_OID header that must be
    // stripped and re-added to the reply.
    if (this.mechMapped) {
      byte[] innerToken = new TokenHeader(mechToken, true).getMechToken();
      byte[] acceptToken = this.mechContext.acceptSecContext(new ByteArrayInputStream(innerToken), innerToken.length);

      responseToken = new TokenHeader(new Oid(this.TARGET_MECH_OID), acceptToken).asn1Encode();
    } else {
      responseToken = this.mechContext.acceptSecContext(new ByteArrayInputStream(mechToken), mechToken.length);
    }

    if (this.mechContext.isEstablished()) {
      if (this.mechContext.getIntegState()) {
        // When the initiator's MIC verifies, the context is complete and no reply token is needed,
        // so null is returned.
        if (mechListMIC != null) {
          byte[] mechTypeBytes = this.mechTypeList.asn1Encode();
          this.mechContext.verifyMIC(mechListMIC, 0, mechListMIC.length, mechTypeBytes, 0, mechTypeBytes.length, new MessageProp(true));

          this.established = true;
          return null;
        }
        byte[] mechTypeBytes = this.mechTypeList.asn1Encode();
        // Without a MIC from the initiator, this side signs the received mechanism list so the
        // initiator can check it.
        responseMIC = this.mechContext.getMIC(mechTypeBytes, 0, mechTypeBytes.length, null);
      }

      this.established = true;
    }

    // Returning null tells the caller there is nothing more to send.
    if ((responseToken == null) && (responseMIC == null)) {
      return null;
    }
    // Continuation replies leave negResult and supportedMech empty and carry only the token and
    // MIC.
    DerValue derValue = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)1), new TargNegToken(null, null, responseToken, responseMIC).asn1Encode());

    return derValue.toByteArray();
  }

  private byte[] handleTargToken(byte[] token)
    throws IOException, GSSException
  {
    DerValue derValue = new DerValue(token);
    // Replies must carry context tag 1; anything else fails as a parse error, which initSecContext
    // reports as FAILURE.
    if ((derValue.getTag() & 0x1F) != 1) {
      throw new IOException(strings[48]);
    }

    DerInputStream data = derValue.getData();
    TargNegToken targToken = new TargNegToken(data);
    byte[] responseToken = targToken.getResponseToken();

    byte[] mechListMIC = null;
    Integer negResult;
    if ((negResult = targToken.getNegResult()) != null) {
      switch (negResult.intValue()) {
      case 0:
        // Completion is only accepted for the mechanism the initiator sent optimistically, which
        // buildInitToken placed at index 0.
        setNegMech(targToken.getSupportedMech());

        if (!this.negMech.equals(this.mechSet[0])) {
          throw new GSSException(GSSException.FAILURE, 0, strings[44]);
        }

        // A final token from the acceptor must complete the mechanism context, and with integrity
        // the mechanism-list MIC is then checked.
        if (responseToken != null) {
          byte[] innerToken = new TokenHeader(responseToken, true).getMechToken();
          this.mechContext.initSecContext(new ByteArrayInputStream(innerToken), innerToken.length);

          if (!this.mechContext.isEstablished()) {
            throw new GSSException(GSSException.FAILURE, 0, strings[47]);
          }

          if (getIntegState()) {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[46] + targToken);
            verifyMechListMIC(targToken.getMechListMIC());
          }
          debug.out(Debug.OPTS_CAT_CONTEXT, strings[45]);
          this.established = true;
        } else {
          // With no token to process, completion is accepted as reported, without checking the
          // mechanism context or a MIC.
          this.established = true;
        }
        return null;
      case 1:
      {
        ContextFlags contextFlags = null;
        setNegMech(targToken.getSupportedMech());

        byte[] nextToken;
        // The acceptor picked another mechanism: restart it with the original flags.
        if (!this.negMech.equals(this.mechSet[0])) {
          // initMech replaces the current mechanism context, so the flags are reapplied;
          // ContextFlags are only sent when the new mechanism refused some of them.
          initMech(this.negMech);
          this.reqFlags = this.savedReqFlags.clone();
          if (applyFlags(this.reqFlags)) {
            contextFlags = new ContextFlags(this.reqFlags);
          }
          nextToken = this.mechContext.initSecContext(null, 0);
        }
        else {
          // Same mechanism: the reply token is fed to the existing mechanism context to produce
          // the next one.
          nextToken = this.mechContext.initSecContext(new ByteArrayInputStream(responseToken), responseToken.length);
        }

        if ((this.mechContext.isEstablished()) && (getIntegState())) {
          mechListMIC = createMechListMIC();
        }

        // Follow-up InitNegTokens carry no mechTypes, because the list was already sent and fixed.
        return new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), new InitNegToken(null, contextFlags, nextToken, mechListMIC).asn1Encode()).toByteArray();
      }
      // negResult 2 means the acceptor rejected every offered mechanism.
      case 2:
        throw new GSSException(GSSException.FAILURE, 0, strings[50]);
      // Any other negResult value is rejected as a bad status.
      default:
        throw new GSSException(GSSException.BAD_STATUS, 0, strings[43]);
      }
    }

    if (responseToken != null) {
      byte[] nextToken = this.mechContext.initSecContext(new ByteArrayInputStream(responseToken), responseToken.length);

      // A further mechanism token means the exchange continues; the MIC is attached only once the
      // mechanism is complete.
      if (nextToken != null) {
        if ((this.mechContext.isEstablished()) && (getIntegState())) {
          mechListMIC = createMechListMIC();
        }

        return new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), new InitNegToken(null, null, nextToken, mechListMIC).asn1Encode()).toByteArray();
      }

      // With no further token the mechanism must be complete, and with integrity the acceptor's
      // MIC is mandatory here.
      if (this.mechContext.isEstablished()) {
        if (getIntegState()) {
          byte[] peerMIC;
          if ((peerMIC = targToken.getMechListMIC()) == null) {
            throw new GSSException(GSSException.FAILURE, 0, strings[49]);
          }

          verifyMechListMIC(peerMIC);
        }
        this.established = true;
      } else {
        throw new GSSException(GSSException.FAILURE, 0, strings[47]);
      }
    }
    else
    {
      // No token at all: the mechanism must already be complete, and verifyMechListMIC decides
      // whether a missing MIC is acceptable.
      if (!this.mechContext.isEstablished()) {
        throw new GSSException(GSSException.FAILURE, 0, strings[47]);
      }
      verifyMechListMIC(targToken.getMechListMIC());
      this.established = true;
    }
    return null;
  }

  private void verifyMechListMIC(byte[] mic)
    throws GSSException
  {
    byte[] mechTypeBytes;
    if (mic == null) {
      // A missing MIC is only tolerated when the mechanism lacks integrity or the negotiated
      // mechanism is the one sent first; otherwise it fails.
      if ((this.mechContext.getIntegState()) && ((this.negMech == null) || (!this.negMech.equals(this.mechSet[0])))) {
        throw new GSSException(GSSException.FAILURE, 0, strings[49]);
      }
      if (this.debugOn) {
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[20]);
      }
    }
    else
    {
      // A received MIC is verified only when the mechanism provides integrity, over the encoding
      // of mechSet in its current order; without integrity it is ignored.
      if (this.mechContext.getIntegState())
      {
        mechTypeBytes = null;
        try {
          mechTypeBytes = new MechTypeList(this.mechSet).asn1Encode();
        } catch (IOException e) {
          throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }

        this.mechContext.verifyMIC(mic, 0, mic.length, mechTypeBytes, 0, mechTypeBytes.length, new MessageProp(true));

        return;
      }if (this.debugOn)
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[19]);
    }
  }

  /**
   * Signs the encoding of mechSet in its current order; the acceptor verifies against the list it
   * received, so both match only if mechSet was not reordered after sending.
   */
  private byte[] createMechListMIC()
    throws GSSException
  {
    byte[] mechTypeBytes = null;
    try {
      mechTypeBytes = new MechTypeList(this.mechSet).asn1Encode();
    } catch (IOException e) {
      throw new GSSException(GSSException.FAILURE, 0, e.toString());
    }

    return this.mechContext.getMIC(mechTypeBytes, 0, mechTypeBytes.length, null);
  }

  // Passes the requested flags to the mechanism context; returns true if any had to be cleared.
  private boolean applyFlags(boolean[] flags) {
    // flags is changed in place, so the caller's array ends up holding only what the mechanism
    // accepted; a refused request that was already false does not count as a change.
    boolean changed = false;
    try {
      this.mechContext.requestAnonymity(flags[0]);
    } catch (GSSException e) {
      if (flags[0]) {
        flags[0] = false;
        changed = true;
      }
    }
    try {
      this.mechContext.requestConf(flags[1]);
    } catch (GSSException e) {
      if (flags[1]) {
        flags[1] = false;
        changed = true;
      }
    }
    try {
      this.mechContext.requestCredDeleg(flags[2]);
    } catch (GSSException e) {
      if (flags[2]) {
        flags[2] = false;
        changed = true;
      }
    }
    try {
      this.mechContext.requestInteg(flags[3]);
    } catch (GSSException e) {
      if (flags[3]) {
        flags[3] = false;
        changed = true;
      }
    }
    try {
      this.mechContext.requestMutualAuth(flags[4]);
    } catch (GSSException e) {
      if (flags[4]) {
        flags[4] = false;
        changed = true;
      }
    }
    try {
      this.mechContext.requestReplayDet(flags[5]);
    } catch (GSSException e) {
      if (flags[5]) {
        flags[5] = false;
        changed = true;
      }
    }
    try {
      this.mechContext.requestSequenceDet(flags[6]);
    } catch (GSSException e) {
      if (flags[6]) {
        flags[6] = false;
        changed = true;
      }
    }
    try
    {
      // A delegation-policy refusal is only printed and never reported through the return value.
      this.mechContext.requestDelegPolicy(this.delegPolicy);
    } catch (GSSException e) {
      e.printStackTrace();
    }

    return changed;
  }

  private void setNegMech(Oid mech)
    throws GSSException
  {
    // negMech is assigned before validation, so it holds the rejected value when this throws; the
    // mechanism must be non-null and one of mechSet.
    this.negMech = mech;
    if (this.negMech == null) {
      throw new GSSException(GSSException.FAILURE, 0, strings[52]);
    }
    ArrayList<Oid> mechList = new ArrayList<>(Arrays.asList(this.mechSet));
    if (!mechList.contains(this.negMech))
      throw new GSSException(GSSException.BAD_MECH, 0, strings[53]);
  }

  // Decodes the string table.
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[56];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
        case 0:
          key = 37;
          break;
        case 1:
          key = 63;
          break;
        case 2:
          key = 76;
          break;
        case 3:
          key = 71;
          break;
        default:
          key = 62;
          break;
        }
        chars[pos] = ((char)(chars[pos] ^ key));
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
    // Created here because the instance initializer for debugOn calls debug.on for every new
    // context.
    debug = new Debug();
  }

  public boolean getDelegPolicyState()
  {
    // Before establishment this reports the requested policy, afterwards the mechanism's actual
    // state.
    if (!this.established) {
      return this.delegPolicy;
    }

    return this.mechContext.getDelegPolicyState();
  }

  public Object inquireSecContext(InquireType type)
    throws GSSException
  {
    // Works as soon as a mechanism context exists, even before establishment, but only when that
    // context supports extended inquiries.
    if (this.mechContext == null) {
      throw new GSSException(GSSException.NO_CONTEXT, -1, strings[40]);
    }
    if ((this.mechContext instanceof ExtendedGSSContext)) {
      return ((ExtendedGSSContext)this.mechContext).inquireSecContext(type);
    }

    throw new GSSException(GSSException.BAD_MECH, -1, strings[39]);
  }

  public void requestDelegPolicy(boolean policy)
    throws GSSException
  {
    // Same rule as the other request methods: initiator only, before the exchange starts; the
    // value reaches the mechanism through applyFlags.
    if ((!this.initiator) || (!this.fresh)) {
      throw new GSSException(GSSException.UNAVAILABLE);
    }

    this.delegPolicy = policy;
  }
}
