package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Kerberos V5 implementation of GSSContextSpi.
 */
class Krb5ContextImpl implements GSSContextSpi {

    /**
     * Context control flags for this security context.
     */
    private static final int CRED_DELEG_FLAG   = 1;
    private static final int MUTUAL_AUTH_FLAG  = 2;
    private static final int REPLAY_DET_FLAG   = 4;
    private static final int SEQUENCE_DET_FLAG = 8;
    private static final int CONF_FLAG         = 16;
    private static final int INTEG_FLAG        = 32;

    /**
     * ASN.1 definitions.
     */
    private static final byte SEQUENCE_TAG     = 0x30;
    private static final byte OID_TAG          = 6;
    private static final byte INTEGER_TAG      = 2;
    private static final byte OCTET_STRING_TAG = 4;
    private static final byte IA5STRING_TAG    = 22;

    /** the credential (acceptor or initiator) used for this context */
    private Krb5Credential credentials = null;

    /** The delegated credential, only used on acceptor side */
    private Krb5Credential delegatedCreds = null;

    /** Name of the acceptor */
    private Krb5NameElement targetName = null;

    /** Name of the initiator */
    private Krb5NameElement srcName = null;

    /** the GSS context that uses this context object */
    private GSSContext gssContext = null;

    /**
     * The lifetime requested for this context.
     */
    private int lifetime = -1;

    /** The time in seconds since the epoch when this context starts. */
    private long startTime = 0;

    /** ChannelBindingHash object for this context. */
    private ChannelBindingHash channelBinding = null;

    /** true if an initiator, false if an acceptor */
    private boolean isInitiator = true;

    /** true if per-message methods can be used */
    private boolean protReady = false;

    /** true means that mutual authentication should be requested */
    private boolean mutualAuth = true;

    /** true if context is importable/exportable */
    private boolean transferable = false;

    /**
     * Whether the delegation policy is applied when deciding
     * about credential delegation.
     */
    private boolean delegPolicy = false;

    /**
     * The following is the valid state transition table for <code>state</code>.
     *   <tr><td>INIT                 --> CONTEXT_TOKEN</td>
     *   <tr><td>CONTEXT_TOKEN        --> DONE         </td>
     */
    private final int STATE_INIT          = 0;
    private final int STATE_CONTEXT_TOKEN = 1;
    private final int STATE_DONE          = 2;
    private int state = STATE_INIT;

    /** binary context control flags */
    private int contextFlags = 0;

    /** true if context options can still be requested */
    private boolean requestable = true;

    /** Initial Kerberos ticket session key */
    private EncryptionKey sessionKey = null;

    /** Local subsession key randomly generated */
    private EncryptionKey localKey = null;

    /** Supplied or peer generated subsession key */
    private EncryptionKey peerSubKey = null;

    /** Local sequence number used upon message send */
    private LocalSeqNumber outSeqNumber;

    /** Initial sequence number used upon message receipt */
    private LocalSeqNumber inSeqNumber;

    /** The AP-REQ token built by the initiator */
    private Krb5Token apReqToken = null;

    /** Cache of service authenticators already seen */
    private ReplayCache replayCache  = null;

    /** Cache for service creds derived from tickets */
    private Credentials serviceCreds = null;

    /** Credentials used for deriving service creds */
    private Credentials ownCreds = null;

    /** Debug output */
    private static Debug debug = new Debug();

    /** Status flag when this context is disposed */
    private boolean disposed = false;

    /** Ticket flag values */
    private boolean[] flagValues;

    /** Ticket authentication time */
    private String authTime;

    /**
     * authorization data received in the authenticator of a Krb5 AP-REQ message.
     */
    private com.ibm.security.jgss.AuthorizationDataEntry[] authzData;

    /** Message table for this class. */
    private static final String[] messageTable;

    static {
        // message keys are stored XOR-encoded and decoded here
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        String[] table = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            table[index] = new String(chars).intern();
        }
        messageTable = table;
    }

    /**
     * Constructs an initiator context.
     *
     * @param targetName The name of the peer.
     * @param credential The credentials to be supplied to the peer.
     * If null signifies the acquisition of the default credentials
     * by the implementation.
     * @param lifetime The lifetime desired on this context.
     * @exception GSSException If the following conditions are valid:
     *  <ol>
     *  <li>The credentials are not for an initiator.
     *  <li>The lifetime is expired.
     *  </ol>
     */
    public Krb5ContextImpl(Krb5NameElement targetName,
                           Krb5Credential credential,
                           int lifetime)
        throws GSSException {


        if (credential == null) {
            // We acquire default initiator credential.
            credential = new Krb5Credential(null, lifetime, lifetime, GSSCredential.INITIATE_ONLY);
        } else {
            //check validity of provided credentials
            if (credential.getName() == null) { // case of anonymous name

                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_CREDENTIAL, 0, messageTable[33]);
            }

            if (!credential.isInitiatorCredential()) {
                I18NException.throwGSSException
                    (GSSException.NO_CRED, 0, messageTable[91]);
            }
        }

        int credInitLifetime = credential.getInitLifetime();
        if (credInitLifetime <= 0) {
            // Credential expired.
            I18NException.throwGSSException
              (GSSException.CREDENTIALS_EXPIRED, 0, messageTable[32]);
        }

        startTime = System.currentTimeMillis()/1000;

        this.lifetime = clampLifetime(lifetime, credInitLifetime);
        this.credentials = credential;
        this.targetName = targetName;

        isInitiator = true;
        state = STATE_INIT;
    }

    /**
     * Constructs an acceptor context.
     *
     * @param credential The credentials to use. If null signifies
     * default credentials as determined by the local implementation.
     * @exception GSSException For any of the following conditions:
     *  <ol>
     *  <li>Invalid or not an acceptor credential.
     *  <li>Expired.
     *  </ol>
     */
    public Krb5ContextImpl(Krb5Credential credential)
        throws GSSException {
        this(credential, null);
    }

    /**
     * Constructs an acceptor context.
     * @param credential The credentials to use, or null for the default ones.
     * @param gssContext The GSS context that uses this context.
     */
    public Krb5ContextImpl(Krb5Credential credential, org.ietf.jgss.GSSContext gssContext)
        throws GSSException {

            this.gssContext = gssContext;

        if (credential == null) {
            credential = new Krb5Credential(GSSCredential.ACCEPT_ONLY);
        } else {
            // check validity of provided credentials
            if (credential.getName() == null) { // no anonymous name now

                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_CREDENTIAL, 0, messageTable[33]);
            }

            if (!credential.isAcceptorCredential()) {
                I18NException.throwGSSException
                    (GSSException.NO_CRED, 0, messageTable[34]);
            }
        }

        int credAcceptLifetime = credential.getAcceptLifetime();
        if (credAcceptLifetime <= 0) {
            // Credential expired.
            I18NException.throwGSSException
              (GSSException.CREDENTIALS_EXPIRED, 0, messageTable[32]);
        }

        startTime = System.currentTimeMillis()/1000;

        lifetime = clampLifetime(GSSCredential.DEFAULT_LIFETIME,
                                 credAcceptLifetime);
        this.credentials = credential;

        isInitiator = false;
        state = STATE_INIT;
    }

    /**
     * Imports a context from previously exported bytes. Only the leading
     * SEQUENCE tag and its length are read.
     *
     * @exception GSSException If the bytes do not start with a SEQUENCE
     * or carry an invalid length.
     */
    public Krb5ContextImpl(byte []importToken)
          throws GSSException {
        ByteArrayInputStream s = new ByteArrayInputStream(importToken);

        if (((byte) s.read()) != SEQUENCE_TAG) {
            I18NException.throwGSSException
                (GSSException.DEFECTIVE_CREDENTIAL, 0, messageTable[90]);
        }

        readDerLength(((byte) s.read()), s);
    }

    /**
     * Builds the initiator's AP-REQ token on the first call and, when
     * mutual authentication is required, processes the acceptor's reply.
     *
     * @param inToken token bytes from the acceptor, or null on the first call
     * @param offset offset of the token in <code>inToken</code>
     * @param length length of the token
     * @return the token to be sent to the acceptor, or null if none
     */
    private byte[] initToken(byte[] inToken, int offset, int length)
        throws GSSException {

        if (srcName == null) {
            srcName = (Krb5NameElement)credentials.getName();
        }

        if (disposed) {
            I18NException.throwGSSException
                (GSSException.NO_CONTEXT, 0, messageTable[5]);

            return null; // the rest of the code is never reached
        }

        if (!isInitiator) {
            I18NException.throwGSSException
                (GSSException.UNAVAILABLE, 0, messageTable[137]);

            return null; // the rest of the code is never reached
        }

        if (state == STATE_INIT) {
            debug.out(4, messageTable[129]);

            String acceptorName = targetName.toString();
            PrincipalName peer = targetName.getPrincipalName();

            checkServicePermission(acceptorName, messageTable[133]);

            try {
                ownCreds = credentials.getCredentials();
                debug.out(4,messageTable[136] + acceptorName);

                try {
                    try {
                        if (GSSManagerImpl.useSubjectCredsOnly()) {
                            // first, check if the ticket exists in the credentials cache
                            KerberosTicket cachedTicket = null;
                            AccessControlContext acc = AccessController.getContext();

                            try {
                                cachedTicket = (KerberosTicket)
                                    AccessController.doPrivileged(new FindTicketAction(this, peer, acc));
                             } catch (PrivilegedActionException e) {
                                if (debug.on(4))
                                    debug.out(4, messageTable[124]);
                             }
                            if (cachedTicket != null) {
                                if (debug.on(4))
                                    debug.out(4, messageTable[119] + cachedTicket.getServer());
                                serviceCreds = Krb5Util.ticketToCreds(cachedTicket);
                            }
                        }
                    }
                    catch (Exception e) {
                        // deliberately ignored, the credentials are acquired below
                        if (debug.on(4))
                            debug.out(4, messageTable[125] + e +
                                      messageTable[128]);
                        serviceCreds = null;
                    }

                    if (serviceCreds == null) {
                        serviceCreds = ownCreds.acquireSvcCreds
                            (peer, null, null);
                    }

                    sessionKey = serviceCreds.getSessionKey();

                    // the service credential is added to the subject
                    if (GSSManagerImpl.useSubjectCredsOnly()) {
                        AccessControlContext acc = AccessController.getContext();
                        Subject sbj = (Subject)
                            AccessController.doPrivileged(new ServiceSubjectAction(this, acc));

                        if (sbj != null && !sbj.isReadOnly()) {
                            KerberosTicket ticket = new KerberosTicket(serviceCreds.getEncoded(),
                                                            new KerberosPrincipal(serviceCreds.getClient().toString()),
                                                            new KerberosPrincipal(serviceCreds.getServer().toString()),
                                                            sessionKey.getBytes(),
                                                            sessionKey.getEType(),
                                                            serviceCreds.getFlags(),
                                                            serviceCreds.getAuthTime(),
                                                            serviceCreds.getStartTime(),
                                                            serviceCreds.getEndTime(),
                                                            serviceCreds.getRenewTill(),
                                                            serviceCreds.getClientAddresses());

                            EncryptionKey[] keys = serviceCreds.getServiceKeys();
                            KerberosKey[] kbkeys = null;
                            if (keys != null) {
                                kbkeys = new KerberosKey[keys.length];
                                for (int i = 0; i < keys.length; i++) {
                                    Integer kvnoI = keys[i].getKeyVersionNumber();
                                    kbkeys[i] = new KerberosKey(new KerberosPrincipal(
                                                                    serviceCreds.getClient().toString()),
                                                                keys[i].getBytes(),
                                                                keys[i].getEType(),
                                                                kvnoI != null ? kvnoI.intValue() : 0);
                                }
                            }
                            AccessController.doPrivileged(new AddServiceTicketAction(this, sbj, ticket));
                            if (kbkeys != null) {
                                if (debug.on(4)) {
                                    debug.out(4, messageTable[88] + kbkeys.length + messageTable[81]);
                                }
                                int count = 0;
                                Set creds = sbj.getPrivateCredentials();
                                synchronized(creds) {
                                    for (int i = 0; i < kbkeys.length; i++) {
                                        if (!creds.add(kbkeys[i])) {
                                            if (debug.on(4)) {
                                                debug.out(4, messageTable[86] +
                                                             EncryptedData.encTypeToString(kbkeys[i].getKeyType()) +
                                                             messageTable[83]);
                                            }
                                        } else {
                                            count++;
                                            if (debug.on(4)) {
                                                debug.out(4, messageTable[82] +
                                                             EncryptedData.encTypeToString(kbkeys[i].getKeyType()));
                                            }
                                        }
                                    }
                                    if (debug.on(4)) {
                                        debug.out(4, messageTable[80] +
                                                     count + messageTable[85]);
                                    }
                                }
                            }
                            debug.out(4, messageTable[135]);
                        } else {
                            // no subject, or a read-only one that cannot take
                            // additional credentials
                            debug.out(4, messageTable[132]);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    I18NException.throwException(messageTable[140],
                        new String[] {e.toString()});
                }

                debug.out(4, messageTable[117] +
                          EncryptedData.encTypeToString(sessionKey.getEType()));

                if (localKey == null) {
                    localKey = generateSubKey(sessionKey);
                }

                KRBCred delegCreds = null;

                /*
                 * If the local credentials are not forwardable, delegation
                 * and the delegation policy are turned off. Otherwise the
                 * delegation policy is checked against the service
                 * credentials, which may also turn delegation on.
                 */

                if (!(ownCreds.isForwardable())) {
                    requestCredDeleg(false);
                    requestDelegPolicy(false);
                } else if (getCredDelegState()) {
                    // caller wants to perform credentials delegation
                    if (getDelegPolicyState()) {
                        if (!(serviceCreds.checkDelegate())) {
                            // target service credentials don't allow
                            // delegation, so the policy is turned off
                            requestDelegPolicy(false);
                        }
                    }
                } else {
                    if (getDelegPolicyState()) {
                        // context mode not set to delegation

                        if (serviceCreds.checkDelegate()) {
                            // target service credentials allow delegation
                            requestCredDeleg(true);
                        } else {
                            // can not fall back to delegation
                            requestDelegPolicy(false);
                        }
                    }
                }

                if (getCredDelegState()) {
                    checkDelegationPermission(targetName);
                    delegCreds = createDelegCred(targetName, ownCreds, serviceCreds);
                }

                APOptions apOptions = new APOptions();
                apOptions.set(2, mutualAuth);
                requestMutualAuth(mutualAuth);
                debug.out(4,messageTable[134] + mutualAuth);

                int flags = contextFlags;

                // initialize sequence number scheme
                outSeqNumber = new LocalSeqNumber();
                initSeqNumber(outSeqNumber);

                debug.out(4,messageTable[123] + outSeqNumber.current());

                apReqToken = new Krb5Token(1, apOptions,
                                          serviceCreds,
                                          outSeqNumber.current(),
                                          channelBinding,
                                          flags,
                                          delegCreds, localKey);
                setFlagValues(serviceCreds.getFlags());

                // for collecting connection data
                KerberosTime ctxTime = new KerberosTime(serviceCreds.getAuthTime());
                setAuthTime(ctxTime.toString());

                state = STATE_CONTEXT_TOKEN;

                if (!mutualAuth) {
                    protReady = true;
                    state = STATE_DONE;
                }

                return apReqToken.getTokenBytes();
            }
            catch (GSSException ge) {
                throw ge;
            }
            catch (KrbException e) {
                I18NException.throwGSSException
                    (GSSException.FAILURE, e.returnCode(),
                     messageTable[139], new String[] {e.toString()});
            }
            catch (Exception e) {
                I18NException.throwGSSException
                    (GSSException.FAILURE, 0,
                     messageTable[140], new String[] {e.toString()});
            }

            return null;
        }

        /*
         * With mutual authentication the acceptor answers with an AP-REP
         * or an error token.
         */
        if (state == STATE_CONTEXT_TOKEN && getMutualAuthState()) {

            try {
                Krb5Token token = (Krb5Token)
                    ((new Krb5Token(2, inToken, offset, length))
                     .createContext());

                debug.out(4, messageTable[138]);

                int tokenState = token.getState();

                if (tokenState == Krb5Token.STATE_REP) {
                    debug.out(4, messageTable[127]);
                    APRep rep = token.getApRep();
                    byte[] temp = null;

                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        temp = rep.encPart.decrypt(sessionKey, 12);
                        temp = rep.encPart.reset(temp, true);
                    }
                    else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
                        temp = rep.encPart.decrypt(sessionKey, 12);
                        temp = rep.encPart.reset(temp, true);
                    }
                    else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
                        temp = rep.encPart.decrypt(sessionKey, 12);
                        temp = rep.encPart.reset(temp, true);
                    } else {
                        temp = rep.encPart.decrypt(sessionKey, 12);
                    }

                    debug.out(4, messageTable[131]);

                    EncAPRepPart encPart = new EncAPRepPart(temp);
                    if (apReqToken != null) {
                        verifyApRep(apReqToken.getAuthenticator(), encPart);
                        debug.out(4, messageTable[130]);
                        if (encPart.getSeqNumber() != null) {
                            inSeqNumber =
                                new LocalSeqNumber(encPart.getSeqNumber());
                            debug.out(4, messageTable[143] +
                                      encPart.getSeqNumber());
                        } else {
                            debug.out(4,messageTable[141]);
                        }
                        peerSubKey = encPart.getSubKey();
                    } else {
                            I18NException.throwGSSException
                                (GSSException.FAILURE, 0, messageTable[120]);
                    }

                    protReady = true;
                    state = STATE_DONE;

                    return null;
                } else if (tokenState == Krb5Token.STATE_ERROR) {
                    KRBError err = token.getKrbError();
                    String s;
                    PropertyResource rsc = PropertyResource.getExceptionInstance();

                    if (err.eText != null) {
                        s = rsc.getFormattedString(messageTable[142],
                                                   new Object[] {
                                                      err.sname,
                                                      err.realm,
                                                      new Integer(err.errorCode),
                                                      err.eText});
                    } else {
                        s = rsc.getFormattedString(messageTable[122],
                                                   new Object[] {err.sname, err.realm,
                                                                 new Integer(err.errorCode)});
                    }

                    debug.out(4, s);

                    I18NException.throwGSSException
                        (GSSException.FAILURE, err.errorCode, s, true);
                } else {
                    I18NException.throwGSSException
                        (GSSException.DEFECTIVE_TOKEN, 0, messageTable[116], new Integer[] {new Integer(tokenState)});
                }
            }
            catch (GSSException ge) {
                throw ge;
            }
            catch (KrbException e) {
                I18NException.throwGSSException
                    (GSSException.FAILURE, e.returnCode(),
                     messageTable[126], new String[] {e.toString()});
            }
            catch (Exception e) {
                I18NException.throwGSSException
                    (GSSException.FAILURE, 0,
                     messageTable[121], new String[] {e.toString()});
            }
        } // mutual auth

        return null;
    }

    /**
     * Initializes a security context after having received the specified data
     * from the peer.
     *
     * @param  istr If not <code>null</code>, the data stream from the
     * acceptor.
     * @param  length data length.
     * @return   If an optional token is generated, this token is sent to the
     *           server and the method is called again for processing the next
     *           incoming token from the server.
     */
    @Override
    public byte[] initSecContext(InputStream istr, int length) throws GSSException {
        byte[] inTokenContent = null;
        if (state == STATE_INIT || istr == null || length == 0) {
            return initToken(inTokenContent, 0, 0);
        }
        try {
            inTokenContent = readFully(istr, length);
            debug.out(4, messageTable[145] + inTokenContent.length + messageTable[144]);
            debug.out(4, inTokenContent);
            return initToken(inTokenContent, 0, length);
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messageTable[140], new String[] {e.toString()});
        }

        return null;
    }

    /**
     * Processes the AP-REQ token sent by the initiator.
     * @param  inToken data bytes.
     * @param  offset offset into <code>inToken</code> where the token begins.
     * @param  length length of the token.
     * @return the AP-REP token if mutual authentication was requested,
     * otherwise null.
     */
    private byte[] acceptToken(byte[] inToken, int offset, int length) throws GSSException {

        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            return null; // the rest of the code is never reached
        }

        if (isInitiator) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[183]);
            return null; // the rest of the code is never reached
        }

        try {
            if (state == STATE_INIT) {
                String acceptor = credentials.getName().toString();
                checkServicePermission(acceptor, messageTable[185]);

                // used to detect replayed authenticators presented in
                // subsequent AP-REQs
                replayCache = ReplayCache.getInstance(acceptor);

                outSeqNumber = new LocalSeqNumber();
                initSeqNumber(outSeqNumber);
                debug.out(4, messageTable[123] + outSeqNumber.current());
            }

            byte[] outToken = null;
            Krb5Token token = (Krb5Token)
                ((new Krb5Token(2, inToken, offset, length))
                 .createContext());

            try {
                outToken = processApReq(token);
            }
            catch(GSSException ge){
                if (mutualAuth == false) {
                    throw ge;
                } else {
                    try {
                        debug.out(4, messageTable[186] + ge.getMajor() + messageTable[184] +
                          ge.getMinor() + "\n" + ge);
                        I18NException.throwGSSException(ge.getMajor(),
                          ge.getMinor(), ge.getMessage());
                        return outToken;
                      }
                      catch(Exception e) {
                        I18NException.throwException(messageTable[140],
                          new String[] {ge.toString()});
                      }
                }
            }

            protReady = true;
            state = STATE_DONE;

            return outToken;
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messageTable[140], new String[] {e.toString()});
        }

        return null;
    }

    @Override
    public byte[] acceptSecContext(InputStream istr, int length) throws GSSException {
        try {
            return acceptToken(readFully(istr, length), 0, length);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9], new String[]{messageTable[28], e.toString()});
        }

        return null;
    }

    /**
     * Tests if this context is established.
     * There are no callbacks for this method.
     * @return true if this context is established.
     */
    @Override
    public boolean isEstablished() {
        if (disposed) {
            return false;
        }

        return (state == STATE_DONE);
    }

    /**
     * Disposes of any system resources or security-sensitive
     * information Context object may be using.
     */
    @Override
    public void dispose() throws GSSException {

        //try to remove krb5 tickets out of the subject if the
        //sbj exists and it is not a read-only one, and it is not
        //already disposed.
        if( removeTicketFromSubject() ) {
            debug.out(4, messageTable[19]);
        }

        disposed = true;
        credentials = null;
        ownCreds = null;
        delegatedCreds = null;
        serviceCreds = null;
        channelBinding = null;
        targetName = null;
        apReqToken = null;
        sessionKey = null;
        localKey = null;
        peerSubKey = null;
        replayCache = null;
    }

    /**
     * Returns the maximum message size supported by this security
     * context.
     * <p>
     * There are no callbacks for this method.
     * @param qop The quality of protection desired.
     * @param  getConf Ignored.
     * @param maxSize  Ignored.
     * @return  The max message size supported by this context.
     */
    @Override
    public int getWrapSizeLimit(int qop, boolean getConf, int maxSize)
        throws GSSException
    {
        return 40;
    } // End Method

    /**
     * Applies per message security services over an input stream according
     * to the QOP.
     *
     * @param is InputStream which contains the data to be wrapped
     * @param os Contains the wrapped data
     * @param msgProp Used to specify the QOP value and indicate if privacy
     * services are to be applied.
     */
    @Override
    public void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException {
        try {
            byte[] inBytes = readAll(is);
            byte[] outBytes = wrap(inBytes, 0, inBytes.length, msgProp);
            if (os != null) {
                os.write(outBytes);
                os.flush();
            }
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0, messageTable[9], new String[] {messageTable[17],e.toString()});
        }
    }

    /**
     * Applies per message security services over byte arrays according
     * to the QOP.
     *
     * @param inBuf byte array containing a token which will be wrapped
     * @param offset integer pointing into inBuf where the message to be wrapped starts
     * @param length length of the message to be wrapped
     * @param msgProp Used to specify the QOP value and indicate if privacy
     * services are to be applied.
     * @return byte array containing the wrapped message
     */
    @Override
    public byte[] wrap(byte[] inBuf, int offset, int length, MessageProp msgProp)
        throws GSSException {
        checkContextUsable();

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[18]);
        }

        try {
            // wrap the token
            EncryptionKey key = getMessageKey();
            byte[] outToken = null;
            if (key.getEType() == 17 || key.getEType() == 18) {
                byte[] flags = new byte[1];
                flags[0] = (byte)((isInitiator ? (byte) 0 : WrapTokenFlags.SENT_BY_ACCEPTOR[0])
                        | (msgProp.getPrivacy() ? WrapTokenFlags.SEALED[0] : (byte) 0)
                        | WrapTokenFlags.ACCEPTOR_SUBKEY[0]);
                if (debug.on(9)) {
                    debug.out(9, messageTable[149] +
                                 !isInitiator + messageTable[147] +
                                 msgProp.getPrivacy() + messageTable[148]);
                }
                Krb5CfxWrapToken cfxToken = Krb5CfxWrapToken.fromBytes(1, flags, inBuf, offset, length, msgProp, outSeqNumber.current(), isInitiator, key);
                outSeqNumber.step();
                outToken = cfxToken.getTokenBytes();
            }
            else {
                Krb5WrapToken tok = Krb5WrapToken.fromBytes(1, inBuf, offset, length, msgProp, outSeqNumber.current(), isInitiator, key);
                outSeqNumber.step();
                outToken = tok.getTokenBytes();
            }
            return outToken;
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9],new String[] {messageTable[17],e.toString()});
        }

        return null;
    }

    /**
     * Applies per message security services over byte arrays according
     * to the QOP.
     *
     * @param inBuf byte array containing a token which will be wrapped
     * @param offset integer pointing into inBuf where the message to be wrapped starts
     * @param len length of the message to be wrapped
     * @param outBuf byte array that will contain the wrapped data
     * @param offset2 integer pointing into outBuf where the wrapped data is to be placed
     * @param msgProp Used to specify the QOP value and indicate if privacy
     * services are to be applied.
     */
    @Override
    public int wrap(byte[] inBuf, int offset, int len, byte[] outBuf, int offset2,
                     MessageProp msgProp) throws GSSException {

        byte[] wrappedToken = wrap(inBuf, offset, len, msgProp);
        if (wrappedToken != null && outBuf != null) {
            if (outBuf.length - offset2 < wrappedToken.length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[36], new Integer[] {new Integer(wrappedToken.length)});
            System.arraycopy(wrappedToken, 0, outBuf, offset2, wrappedToken.length);
            return wrappedToken.length;
        }

        return 0;
    }

    /**
     * Applies per message security services over byte arrays according
     * to the QOP.
     *
     * @param inBuf byte array containing a token which will be wrapped
     * @param offset integer pointing into inBuf where the message to be wrapped starts
     * @param len length of the message to be wrapped
     * @param os The OutputStream which will contain the wrapped data
     * @param msgProp Used to specify the QOP value and indicate if privacy
     * services are to be applied.
     */
    @Override
    public void wrap(byte[] inBuf, int offset, int len, OutputStream os, MessageProp msgProp)
        throws GSSException {

        byte[] wrappedToken = wrap(inBuf, offset, len, msgProp);
        if (wrappedToken != null && os != null) {
            try {
                os.write(wrappedToken);
                os.flush();
            }
            catch (Exception e) {
                I18NException.throwGSSException
                    (GSSException.FAILURE, 0, messageTable[92], new String[] {e.toString()});
            }
        }
    }

    /**
     * Recovers data that was protected by, and is provided in, a wrap
     * token.
     * <p> There are no callbacks for this method.
     * @param   iStream InputStream that is provided by calling program; contains the
     * token received from peer.
     * @param   oStream OutputStream provided by calling program,
     * used to contain the results of the unwrap.
     * @param   msgProp Object used by calling program to gather information about the
     * processed message, such as QOP, or if the referenced message was a
     * duplicate, out of sequence, old, or un-verifiable.
     */
    @Override
    public void unwrap(InputStream iStream, OutputStream oStream, MessageProp msgProp)
        throws GSSException {
        checkContextUsable();

        if (iStream == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[16]);
        }

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[18]);
        }

        try {
            EncryptionKey key = getMessageKey();
            byte[] outToken = null;
            if (key.getEType() == 17 || key.getEType() == 18) {
                Krb5CfxWrapToken cfxToken = Krb5CfxWrapToken.fromStream(2, null, iStream, msgProp, 0, isInitiator, key);
                cfxToken = (Krb5CfxWrapToken)cfxToken.createContext();
                checkSequence(msgProp, cfxToken.getSequenceNumber());
                outToken = cfxToken.getData();
                if (outToken != null && oStream != null) {
                    oStream.write(outToken);
                    oStream.flush();
                }
            }
            else {
                Krb5WrapToken tok = Krb5WrapToken.fromStream(2, iStream, msgProp, 0, isInitiator, key);
                tok = (Krb5WrapToken)tok.createContext();
                checkSequence(msgProp, tok.getSequenceNumber());
                outToken = tok.encode();
                if (outToken != null && oStream != null) {
                    oStream.write(outToken);
                    oStream.flush();
                }
            }
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9], new String[] {messageTable[17],e.toString()});
        }
    } // End Method

    /**
     * Recovers data that was protected by, and is provided in, a wrap
     * token.
     * <p> There are no callbacks for this method.
     *
     * @param  token A wrapped token.
     * @param  tOffset Starting offset of wrapped data portion of token
     * @param  tLen Length of wrapped data portion of token
     * @return Message in byte array format.
     */
    @Override
    public byte[] unwrap(byte[] token, int tOffset, int tLen, MessageProp msgProp)
        throws GSSException {
        checkContextUsable();

        if (msgProp == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[18]);
        }

        try {

            debug.out(9, messageTable[25] +
                         tLen + messageTable[26] +
                         tOffset + messageTable[23]);
            debug.out(9,token);

            byte[] outBytes = null;
            EncryptionKey key = getMessageKey();
            if (key.getEType() == 17 || key.getEType() == 18) {
                Krb5CfxWrapToken cfxToken = Krb5CfxWrapToken.fromBytes(2, null, token, tOffset, tLen, msgProp, 0, isInitiator, key);
                cfxToken = (Krb5CfxWrapToken)cfxToken.createContext();
                checkSequence(msgProp, cfxToken.getSequenceNumber());
                outBytes = cfxToken.getData();
                return outBytes;
            }
            else {
                Krb5WrapToken tok = Krb5WrapToken.fromBytes(2, token, tOffset, tLen, msgProp, 0, isInitiator, key);
                tok = (Krb5WrapToken)tok.createContext();
                checkSequence(msgProp, tok.getSequenceNumber());
                outBytes = tok.encode();
                return outBytes;
            }
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9],new String[] {messageTable[24],e.toString()});
        }

        return null;
    } // End Method

    /**
     * Recovers data that was protected by, and is provided in, a wrap
     * token.
     * <p> There are no callbacks for this method.
     *
     * @param  token A wrapped token.
     * @param  tOffset Starting offset of wrapped data portion of token
     * @param  tLen Length of wrapped data portion of token
     * @param  outBuf byte array used to store the unwrapped message
     * @param  offset Starting offset of the unwrapped message in outBuf
     * @return number of bytes written to outBuf.
     */
    @Override
    public int unwrap(byte[] token, int tOffset, int tLen, byte[] outBuf, int offset,
                       MessageProp msgProp) throws GSSException {
        byte[] unwrappedToken = unwrap(token, tOffset, tLen, msgProp);
        if (unwrappedToken != null && outBuf != null) {
            if (outBuf.length - offset < unwrappedToken.length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[36], new Integer[] {new Integer(unwrappedToken.length)});
            System.arraycopy(unwrappedToken, 0, outBuf, offset, unwrappedToken.length);
            return unwrappedToken.length;
        }

        return 0;
    }

    /**
     * Recovers data that was protected by, and is provided in, a wrap
     * token.
     * <p> There are no callbacks for this method.
     *
     * @param  in InputStream which contains the token
     * @param  outBuf byte array used to store the unwrapped message
     * @param  offset Starting offset of the unwrapped message in outBuf
     * @return number of bytes written to outBuf.
     */
    @Override
    public int unwrap(InputStream in, byte[] outBuf, int offset, MessageProp msgProp)
        throws GSSException {

        EncryptionKey key = getMessageKey();
        byte[] unwrappedToken = null;
        if (key.getEType() == 17 || key.getEType() == 18) {
            Krb5CfxWrapToken cfxToken = Krb5CfxWrapToken.fromStream(2, null, in, msgProp, 0, isInitiator, key);
            cfxToken = (Krb5CfxWrapToken)cfxToken.createContext();
            checkSequence(msgProp, cfxToken.getSequenceNumber());
            unwrappedToken = cfxToken.getData();
        }
        else {
            Krb5WrapToken tok = Krb5WrapToken.fromStream(2, in, msgProp, 0, isInitiator, key);
            tok = (Krb5WrapToken)tok.createContext();
            checkSequence(msgProp, tok.getSequenceNumber());
            unwrappedToken = tok.encode();
        }
        if (unwrappedToken != null && outBuf != null) {
            int len = unwrappedToken.length;
            if (outBuf.length - offset < len)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[36], new Integer[] {new Integer(len)});
            System.arraycopy(unwrappedToken, 0, outBuf, offset, len);
            return len;
        }

        return 0;
    }

    /**
     * Returns a MIC token for a message to be sent to the peer.
     *
     * <p> There are no callbacks for this method.
     *
     * @param  is InputStream which contains the message
     * @param  os OutputStream which will contain the MIC token
     * @param  msgProp Used to specify the QOP value.
     */
    @Override
    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException {
        try {
            byte[] inMsg = readAll(is);
            byte[] outToken = getMIC(inMsg, 0, inMsg.length, msgProp);
            if (outToken != null && os != null) {
                os.write(outToken);
                os.flush();
            }
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException
                 (GSSException.FAILURE, 0, messageTable[9], new String[] {messageTable[37],e.toString()});
        }
    }

    /**
     * Returns a MIC token for a message to be sent to the peer.
     *
     * <p> There are no callbacks for this method.
     *
     * @param  msgBuf byte array containing the message
     * @param  offset integer index into msgBuf for the start of the message
     * @param  len length of the messgae inside msgBuf
     * @param  msgProp Used to specify the QOP value; a default one is used if null.
     * @return the MIC token for the message in msgBuf
     */
    @Override
    public byte[] getMIC(byte[] msgBuf, int offset, int len, MessageProp msgProp)
        throws GSSException {
        checkContextUsable();

        try {
            if (msgProp == null)
                msgProp = new MessageProp(false);

            EncryptionKey key = getMessageKey();
            if (key.getEType() == 17 || key.getEType() == 18) {
                BitArray flag = new BitArray(3);
                flag.set(1,true);
                if (isInitiator)
                    flag.set(0,false);
                else
                    flag.set(0,true);
                flag.set(2,true);
                Krb5CfxMicToken cfxToken = Krb5CfxMicToken.fromBytes(1, msgBuf, offset, len, msgProp, outSeqNumber.current(), isInitiator, key, flag.toByteArray());
                outSeqNumber.step();
                return cfxToken.getTokenBytes();
            }
            Krb5MicToken micToken = Krb5MicToken.fromBytes(1, msgBuf, offset, len, msgProp, outSeqNumber.current(), isInitiator, key);
            outSeqNumber.step();
            return micToken.getTokenBytes();
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[9], new String[] {messageTable[37], e.toString()});
            return null;
        }
    }

    /**
     * Verifies the MIC token for a message received from the peer.
     *
     * <p> There are no callbacks for this method.
     *
     * @param  ms InputStream which contains the message
     * @param  is InputStream which contains the MIC token
     * @param  msgProp Object used by calling program to pass in QOP: the integer
     * specifying the QOP for the message, and also to gather information about the
     * processed message, such as QOP, or if the referenced message was a
     * duplicate, out of sequence, old, or un-verifiable.
     */
    @Override
    public void verifyMIC(InputStream is, InputStream ms, MessageProp msgProp)
        throws GSSException {
        try {
            byte[] tok = readAll(is);
            byte[] msg = readAll(ms);

            if (tok == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9],new String[] {messageTable[57],messageTable[56]});
            }

            if (msg == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9],new String[] {messageTable[57],messageTable[55]});
            }

            verifyMIC(tok, 0, tok.length, msg, 0, msg.length, msgProp);
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9],new String[] {messageTable[57],e.toString()});
        }
    }

    /**
     * Verifies the MIC token for a message received from the peer.
     *
     * <p> There are no callbacks for this method.
     *
     * @param  msgBuf byte array containing the message
     * @param  mOffset integer index into msgBuf for the start of the message
     * @param  mLen length of the message inside msgBuf
     * @param   tBuf byte array containing the token
     * @param  tOffset integer index into tBuf for the start of the token
     * @param  tLen length of the token inside tBuf
     * @param  msgProp Object used by calling program to pass in QOP: the integer
     * specifying the QOP for the message, and also to gather information about the
     * processed message, such as QOP, or if the referenced message was a
     * duplicate, out of sequence, old, or un-verifiable.
     */
    @Override
    public void verifyMIC(byte[] tBuf, int tOffset, int tLen, byte[] msgBuf,
                           int mOffset, int mLen, MessageProp msgProp)
        throws GSSException {
        checkContextUsable();

        try {
            EncryptionKey key = getMessageKey();
            if (key.getEType() == 17 || key.getEType() == 18) {
                Krb5CfxMicToken cfxToken = Krb5CfxMicToken.fromBytes(2, msgBuf, mOffset, mLen, msgProp, outSeqNumber.current(), isInitiator, key, null);
                cfxToken = (Krb5CfxMicToken)cfxToken.createContext();
                cfxToken.verify(tBuf, tOffset, tLen);
                checkSequence(msgProp, cfxToken.getSequenceNumber());
            }
            else {
                Krb5MicToken micToken = Krb5MicToken.fromBytes(2, msgBuf, mOffset, mLen, msgProp, outSeqNumber.current(), isInitiator, key);
                micToken = (Krb5MicToken)micToken.createContext();
                micToken.verify(tBuf, tOffset, tLen);
                checkSequence(msgProp, micToken.getSequenceNumber());
            }
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9],new String[] {messageTable[57],e.toString()});
        }
    }

    /**
     * Returns a byte array describing the security context; afterwards no
     * more context options can be requested.
     *
     * <p> There are no callbacks for this method.
     *
     */
    @Override
    public byte[] export()
        throws GSSException {
        byte[] result = null;

        try {
            DerOutputStream out1 = new DerOutputStream();
            DerOutputStream out = new DerOutputStream();
            DerOutputStream tmpOut = new DerOutputStream();
            DerOutputStream tmpOut2 = new DerOutputStream();
            DerOutputStream tmpOut3 = new DerOutputStream();
            DerOutputStream tmpOut4 = new DerOutputStream();

            tmpOut.putBoolean(getConfState());
            out.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA0), tmpOut);

            tmpOut.putBoolean(getCredDelegState());
            out.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA1), tmpOut);

            tmpOut.putBoolean(getIntegState());
            out.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA2), tmpOut);

            tmpOut.putBoolean(getMutualAuthState());
            out.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA3), tmpOut);

            tmpOut.putBoolean(getReplayDetState());
            out.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA4), tmpOut);

            tmpOut.putBoolean(getSequenceDetState());
            out.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA5), tmpOut);

            out1.write(SEQUENCE_TAG, out);

            DerOutputStream ctxSeq = new DerOutputStream();
            DerOutputStream ctxOut = new DerOutputStream();
            DerOutputStream ctxTmpOut = new DerOutputStream();

            byte[] tmp = getMech().getDER();
            ctxTmpOut.putOID(new DerValue(tmp).getOID());
            ctxOut.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA0), ctxTmpOut);

            if (srcName != null) {
                ctxTmpOut.putIA5String(srcName.toString());
                ctxOut.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA1), ctxTmpOut);
            }

            if (targetName != null) {
                ctxTmpOut.putIA5String(targetName.toString());
                ctxOut.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA2), ctxTmpOut);
            }

            ctxTmpOut.putInteger(state);
            ctxOut.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA3), ctxTmpOut);

            ctxTmpOut.putInteger(lifetime);
            ctxOut.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA4), ctxTmpOut);

            ctxTmpOut.putBoolean(protReady);
            ctxOut.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA5), ctxTmpOut);

            ctxOut.write(
                      DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA6), out1);

            ctxTmpOut.putBoolean(isInitiator);
            ctxOut.write(DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA7), ctxTmpOut);

            byte[] sessionBytes = null;
            byte[] cdBytes = null;
            String initiator = null;
            String name = null;
            // -1 for an initiator, which has no service key
            int eTypeInt = -1;
            if (!credentials.isAcceptorCredential()) {
                Credentials ccred = credentials.getCredentials();
                cdBytes = ccred.getEncoded();
                initiator = ccred.getClient().toString();
                name = ccred.getServer().toString();
            } else {
                Credentials scred = credentials.getCredentials();
                initiator = scred.getClient().toString();
                name = scred.getServer().toString();
                sessionBytes = scred.getServiceKey().getBytes();
                eTypeInt = scred.getServiceKey().getEType();
            }

            tmpOut4.putOctetString(cdBytes);
            tmpOut3.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA0), tmpOut4);

            tmpOut4.putIA5String(initiator);
            tmpOut3.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA1), tmpOut4);

            tmpOut4.putIA5String(name);
            tmpOut3.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA2), tmpOut4);

            tmpOut4.putOctetString(sessionBytes);
            tmpOut3.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA3), tmpOut4);

            tmpOut4.putInteger(eTypeInt);
            tmpOut3.write(
                          DerValue.createTag((byte) 0x80,
                                             true,(byte) 0xA4), tmpOut4);

            tmpOut2.write(SEQUENCE_TAG, tmpOut3);

            ctxOut.write(
                         DerValue.createTag((byte) 0x80,
                                            true,(byte) 0xA8), tmpOut2);

            if (sessionKey != null)
                ctxTmpOut.putOctetString(sessionKey.getBytes());
            else
                ctxTmpOut.putOctetString(null);

            ctxOut.write(DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xA9), ctxTmpOut);

            if (sessionKey != null)
                ctxTmpOut.putOctetString(sessionKey.getBytes());
            else
                ctxTmpOut.putOctetString(null);

            ctxOut.write(DerValue.createTag((byte) 0x80,
                                         true,(byte) 0xAA), ctxTmpOut);

            if (localKey != null)
                ctxTmpOut.putOctetString(localKey.getBytes());
            else
                ctxTmpOut.putOctetString(null);

            ctxOut.write(DerValue.createTag((byte) 0x80,
                     true,(byte) 0xAB), ctxTmpOut);

            if (peerSubKey != null)
                ctxTmpOut.putOctetString(peerSubKey.getBytes());
            else
                ctxTmpOut.putOctetString(null);

            ctxOut.write(DerValue.createTag((byte) 0x80,
                     true,(byte) 0xAC), ctxTmpOut);

            ctxSeq.write(SEQUENCE_TAG, ctxOut);

            result = ctxSeq.toByteArray();
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9], new String[] {messageTable[27], e.toString()});
        }

        requestable = false;

        return result;
    } // End Method

    /**
     * Requests that mutual authentication be performed during context
     * establishment. This method must be called before context
     * establishment begins.
     *
     * @param  state true requests that mutual authentication be performed.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestMutualAuth(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[54]});
            }
        }
        else {
            if (state) {
                contextFlags |= MUTUAL_AUTH_FLAG;
            }
            else {
                contextFlags &= ~MUTUAL_AUTH_FLAG;
            }

            mutualAuth = state;
        }
    } // End Method

    /**
     * Requests that replay detection be performed during context
     * establishment.
     *
     * @param  state true requests that replay detection be performed.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestReplayDet(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[173]});
            }
        }
        else {
            if (state) {
                contextFlags |= REPLAY_DET_FLAG;
            }
            else {
                contextFlags &= ~REPLAY_DET_FLAG;
            }
        }
    } // End Method

    /**
     * Requests that sequence detection be performed during context
     * establishment
     *
     * @param  state true requests that sequence detection be performed.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestSequenceDet(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[79]});
            }
        }
        else {
            if (state) {
                contextFlags |= SEQUENCE_DET_FLAG;
            }
            else {
                contextFlags &= ~SEQUENCE_DET_FLAG;
            }
        }
    } // End Method

    /**
     * Requests that credential delegation be performed during context
     * establishment
     *
     * @param  state true requests that credential be performed.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestCredDeleg(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[78]});
            }
        }
        else {
            if (state) {
                contextFlags |= CRED_DELEG_FLAG;
            }
            else {
                contextFlags &= ~CRED_DELEG_FLAG;
            }
        }
    } // End Method

    /**
     * Anonymity is not supported; the request is ignored.
     *
     * @param  state ignored.
     */
    @Override
    public void requestAnonymity(boolean state) throws GSSException {
    } // End Method

    /**
     * Requests that confidentiality service be enabled; this also enables
     * integrity.
     *
     * @param  state true requests that confidential service be enabled.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestConf(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[172]});
            }
        }
        else {
            if (state) {
                contextFlags |= CONF_FLAG;
                contextFlags |= INTEG_FLAG;
            }
            else {
                contextFlags &= ~CONF_FLAG;
            }
        }
    } // End Method

    /**
     * Requests that integrity service be enabled; disabling it also
     * disables confidentiality.
     *
     * @param  state true requests that integrity service be enabled.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestInteg(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[166]});
            }
        }
        else {
            if (state) {
                contextFlags |= INTEG_FLAG;
            }
            else {
                contextFlags &= ~INTEG_FLAG;
                contextFlags &= ~CONF_FLAG;
            }
        }
    } // End Method

    /**
     * Requests a particular lifetime for this security context.
     * Can only be requested on an initiator context.
     *
     * @param  lifetime The length of time the context is to be valid.
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void requestLifetime(int lifetime) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[89]} );
            }
        }
        else {
            this.lifetime = lifetime;
        }
    } // End Method

    /**
     * Sets the channel bindings to be used during context establishment.
     *
     * @param  bindings The channel bindings to be used
     * @exception  GSSException Thrown if the context has already been established.
     */
    @Override
    public void setChannelBinding(ChannelBinding bindings) throws GSSException {
        if (disposed || !requestable || (this.state != STATE_INIT)) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[21]});
            }
        }
        else {
            if (bindings == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[20]);
            }

            channelBinding = new ChannelBindingHash(bindings);
        }
    } // End Method

    /**
     * Obtains the state of the credential delegation option.
     * Does not trigger any protocol action.
     *
     * @return  true if the context will allow credential delegation.
     */
    @Override
    public boolean getCredDelegState() {
        if (disposed) {
            return false;
        }

        return (((contextFlags & CRED_DELEG_FLAG) == CRED_DELEG_FLAG) ? true : false);
    } // End Method

    /**
     * Obtains the state of the mutual authentication option.
     *
     * @return  true if the context will perform mutual authentication.
     */
    @Override
    public boolean getMutualAuthState() {
        if (disposed) {
            return false;
        }

        return (((contextFlags & MUTUAL_AUTH_FLAG) == MUTUAL_AUTH_FLAG) ? true : false);
    } // End Method

    /**
     * Obtains the state of the replay detection option.
     * Does not trigger any protocol action.
     *
     * @return  true if the context will perform replay detection.
     */
    @Override
    public boolean getReplayDetState() {
        if (disposed) {
            return false;
        }

        return (((contextFlags & REPLAY_DET_FLAG) == REPLAY_DET_FLAG) ? true : false);
    } // End Method

    /**
     * Obtains the state of the sequence detection option.
     * Does not trigger any protocol action.
     *
     * @return  true if the context will perform sequence detection.
     */
    @Override
    public boolean getSequenceDetState() {
        if (disposed) {
            return false;
        }

        return (((contextFlags & SEQUENCE_DET_FLAG) == SEQUENCE_DET_FLAG) ? true : false);
    } // End Method

    /**
     * Obtains the state of the anonymity option.
     * Does not trigger any protocol action.
     *
     * @return  always false.
     */
    @Override
    public boolean getAnonymityState() {
        return false;
    } // End Method

    /**
     * Tests if this is a transferable context.
     *
     * @return  true if context is transferable.
     */
    @Override
    public boolean isTransferable() throws GSSException {
        if (disposed) {
            return false;
        }

        return transferable;
    } // End Method

    /**
     * Tests if per-message methods can be called.
     *
     * @return  true if per-message methods are available.
     */
    @Override
    public boolean isProtReady() {
        if (disposed) {
            return false;
        }

        return protReady;
    } // End Method

    /**
     * Obtains the state of the confidentiality option.
     * Does not trigger any protocol action.
     *
     * @return  true if confidentiality is available;
     *    false if it cannot be performed on this context.
     */
    @Override
    public boolean getConfState() {
        if (disposed) {
            return false;
        }

        return (((contextFlags & CONF_FLAG) == CONF_FLAG) ? true : false);
    } // End Method

    /**
     * Obtains the state of the integrity option.
     * Does not trigger any protocol action.
     *
     * @return  true if integrity is available;
     *     false if integrity cannot be performed on this context.
     */
    @Override
    public boolean getIntegState() {
        if (disposed) {
            return false;
        }

        return (((contextFlags & INTEG_FLAG) == INTEG_FLAG) ? true : false);
    } // End Method

    /**
     * Returns the number of seconds for which this context will be valid.
     * @return  Lifetime of this context.
     */
    @Override
    public int getLifetime() {
        if (disposed) {
            return 0;
        }

        if (lifetime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        long currTimeInSec =  System.currentTimeMillis()/1000;
        long timeElapsed = currTimeInSec - startTime;
        long res = lifetime - timeElapsed;

        if (res < 0)
            res = 0;

        return (int)res;
    } // End Method

    /**
     * Returns the name of the initiator of this context.
     *
     * @return  The source name of this context.
     * @exception  GSSException If the context is disposed.
     */
    @Override
    public GSSNameSpi getSrcName()
        throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
        }

        return srcName;
    } // End Method

    /**
     * Returns the name of the acceptor of this context.
     *
     * @return  The target name of this context.
     * @exception  GSSException If the context is disposed.
     */
    @Override
    public GSSNameSpi getTargName()
        throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
        }

        return targetName;
    } // End Method

    /**
     * Returns an Oid representing the mechanism for this context.
     *
     * @return  An Oid for this context.
     * @exception  GSSException If the context is disposed.
     */
    @Override
    public Oid getMech()
        throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
        }

        return Krb5MechFactory.getKrb5Oid();
    } // End Method

    /**
     * Returns true if this is an initiator context.
     *
     * @return  True if the initiator calls this.
     * @exception  GSSException If the context is disposed or establishment has not started.
     */
    public boolean isInitiator()
    throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            return false; // shouldn't be reached
        }

        if (state != STATE_CONTEXT_TOKEN && state != STATE_DONE) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[4]} );
            return false; // shouldn't be reached
        }

        return isInitiator;
    } // End Method

    /**
     * Returns the delegated credential.
     * Can only be used on an acceptor with an established context.
     *
     * @return  The credential delegated from the initiator, or null.
     * @exception  GSSException For any of the following reasons:
     *   <ol>
     *   <li> The context is disposed or not established, or
     *   <li> Performed by the initiator
     *   </ol>
     */
    @Override
    public GSSCredentialSpi getDelegCred()
        throws GSSException {
        if (disposed || isInitiator || !isEstablished()) {
            if (disposed) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
            }
            else {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[6], new String[] {messageTable[22]} );
            }

            return null; // the rest of the code is never reached
        }

        return delegatedCreds;
    } // End Method

    /**
     * Returns the Krb5-MechProvider.
     */
    @Override
    public Provider getProvider() {
        return Krb5MechFactory.getNullProvider();
    }

    // Checks the incoming sequence number when sequence detection is on
    // and marks duplicate or out-of-sequence messages in msgProp.
    private void checkSequence(MessageProp msgProp, int seqNum) throws GSSException {
        debug.out(4, messageTable[11] + getSequenceDetState());
        if (getSequenceDetState() && inSeqNumber != null) {
            debug.out(4,messageTable[13] + inSeqNumber.current());
            debug.out(4,messageTable[10] + seqNum);
            int expected = inSeqNumber.current();
            if (seqNum == expected) {
                inSeqNumber.step();
                debug.out(4,messageTable[12] + inSeqNumber.current());
            } else if (seqNum < expected) {
                debug.out(4,messageTable[15]);
                msgProp.setSupplementaryStates(false, false, true, false, 0, null);
            } else {
                debug.out(4,messageTable[14]);
                msgProp.setSupplementaryStates(false, false, false, true, 0, null);
            }
        }
        return;
    }

    /**
     * Reads the stream in blocks of up to 2048 bytes until it ends.
     */
    private byte[] readAll(final InputStream is) throws GSSException {
        try {
            int BUF = 2048;
            int total = 0, len;
            byte[] b = new byte[BUF];
            while ((len = is.read(b, total, BUF)) > 0) {
                total += len;
                byte[] b2 = b;
                b = new byte[total + BUF];
                System.arraycopy(b2, 0, b, 0, total);
                b2 = null;
            }
            byte[] b3 = b;
            b = new byte[total];
            System.arraycopy(b3, 0, b, 0, total);
            return b;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[9], new Object[]{messageTable[8], e.toString()});
        }
        return null;
    }

    /**
     * Reads <code>length</code> bytes; an exception
     * is thrown if the stream ends before.
     */
    private byte[] readFully(InputStream istr, int length) throws GSSException {
        byte[] buffer = new byte[length];
        int n = 0;
        try {
            for (int r = 0; n < length && (r = istr.read(buffer, n, length - n)) > 0; n += r);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[175], new String[]{e.toString()});
        }
        if (n != length) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[174], new Integer[]{new Integer(length), new Integer(n)});
        }
        return buffer;
    }

    private byte[] processApReq(Krb5Token token) throws GSSException {

        try {
            int tokenState = token.getState();
            if (tokenState != Krb5Token.STATE_REQ) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[116], new Integer[] {new Integer(tokenState)} );
            }
            APReq apReqMessage = token.getApReq();
            APOptions apOptions = apReqMessage.getOptions();
            Ticket ticket = apReqMessage.getTicket();
            EncryptedData encAuthenticator = apReqMessage.getEncryptedAuthenticator();

            // Store the mutual-required flag in GSSContext state.
            mutualAuth = apOptions.get(2);

            debug.out(4, messageTable[110] + mutualAuth);

            if (apOptions.get(1)) {
                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[99]);
            }

            // Decrypt the ticket with the acceptor's keys
            // Get the encryption type first.
            EncryptedData encPart = ticket.getEncryptedPart();
            if (debug.on(4))
                debug.out(4, messageTable[112] + encPart.encTypeToString());
            EncryptionKey[] serviceKeys = lookupServiceKeys(encPart.getEType());

            if (serviceKeys == null) {
                I18NException.throwGSSException
                    (GSSException.NO_CRED, 0, messageTable[98], new String[] {encPart.encTypeToString()});
            }

            Integer tktKvno = ticket.encPart.getKeyVersionNumber();
            EncryptionKey ckey = EncryptionKey.findKey(encPart.getEType(), tktKvno, serviceKeys);

            if (ckey == null) {
                I18NException.throwGSSException
                    (GSSException.NO_CRED, 0, messageTable[98], new String[] {encPart.encTypeToString()});
            }

            byte[] temp = null;
            if (encPart.isDesEncType()) {
                byte[] rawbytes = encPart.decrypt(ckey, 2);
                temp = encPart.reset(rawbytes, true);
            }
            else if (encPart.isAES128EncType()) {
                byte[] rawbytes = encPart.decrypt(ckey, 2);
                temp = encPart.reset(rawbytes, true);
            }
            else if (encPart.isAES256EncType()) {
                byte[] rawbytes = encPart.decrypt(ckey, 2);
                temp = encPart.reset(rawbytes, true);
            }
            else {
                try {
                    temp = encPart.decrypt(ckey, 2);
                } catch (KrbException e) {
                    debug.out(4, messageTable[7]);
                    // retry with key usage 8
                    temp = encPart.decrypt(ckey, 8);
                }
            }
            debug.out(4, messageTable[100]);
            AuthZInfo ai = AuthZInfo.getReference();
            if (ai!=null && gssContext!=null) {
                ai.put(gssContext, temp);
                debug.out(4, messageTable[108]);
                ai.releaseReference();
            }

            EncTicketPart encTicketPart = new EncTicketPart(temp);
            sessionKey = encTicketPart.getEncryptionKey();

            if (sessionKey == null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[103]);
            }

            debug.out(4,messageTable[117] +
                             EncryptedData.encTypeToString(sessionKey.getEType()));

            PrincipalName localName = ticket.getServer();
            if (localName.getRealm() == null) {
                localName.setRealm(ticket.getRealm());
            }

            PrincipalName peerName = encTicketPart.getClient();
            if (peerName.getRealm() == null) {
                peerName.setRealm(encTicketPart.getClientRealm());
            }

            if (srcName == null) {
                // create gssName
                srcName = new Krb5NameElement(peerName);
            } else {
                // compare
                Krb5NameElement newName = new Krb5NameElement(peerName);
                if (!srcName.equals(newName)) {
                    I18NException.throwGSSException
                        (GSSException.DEFECTIVE_TOKEN, 0, messageTable[115],
                         new String[] {newName.toString(), srcName.toString()});
                }
            }

            if (targetName == null) {
                targetName = new Krb5NameElement(localName);
            }

            boolean isDes = EncryptedData.isDesEncType(sessionKey.getEType());
            // decrypt the authenticator
            EncryptedData encAuthData = encAuthenticator;
            byte[] outbytes = null;
            if (isDes) {
                byte[] rawbytes = encAuthData.decrypt(sessionKey, 11);
                outbytes = encAuthData.reset(rawbytes, true);
            }
            else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
                byte[] rawbytes = encAuthData.decrypt(sessionKey, 11);
                outbytes = encAuthData.reset(rawbytes, true);
            }
            else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
                byte[] rawbytes = encAuthData.decrypt(sessionKey, 11);
                outbytes = encAuthData.reset(rawbytes, true);
            }
            else {
                outbytes = encAuthData.decrypt(sessionKey, 11);
            }

            debug.out(4,messageTable[111]);

            Authenticator authenticator = new Authenticator(outbytes);

            setFlagValues(encTicketPart.getTicketFlags().toBooleanArray());
            setAuthTime(encTicketPart.getAuthTime().toString());

            AuthorizationData ad = authenticator.getAuthzData();
            if (ad == null) {
                setAuthzData(null);
            } else {
                com.ibm.security.jgss.AuthorizationDataEntry[] newad = new com.ibm.security.jgss.AuthorizationDataEntry[ad.count()];
                for (int i=0; i<ad.count(); i++) {
                    newad[i] = new com.ibm.security.jgss.AuthorizationDataEntry(ad.item(i).adType, ad.item(i).adData);
                }
                setAuthzData(newad);
            }

            debug.out(4,messageTable[113]);

            // get the subkey if present
            peerSubKey = authenticator.getSubKey();
            if (peerSubKey != null) {
                debug.out(4, messageTable[104] +
                    EncryptedData.encTypeToString(peerSubKey.getEType()));
            }

            // the authenticator checksum carries the context flags,
            // delegated credentials and channel binding hash
            if (authenticator.getChecksum() == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 50, messageTable[96]);
            } else {
                int cksumType = authenticator.getChecksum().getType();
                if (cksumType != Krb5Token.CHECKSUM_TYPE) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[94],
                        new Integer[] {new Integer(cksumType)});
                }
                token.parseToken(authenticator.getChecksum().getBytes());
                contextFlags = token.getContextFlags();
                verifyAuthenticator(authenticator, encTicketPart);
                KRBCred delegCreds = null;
                if (getCredDelegState()) {
                    delegCreds = token.getKrbCred();
                    if (delegCreds == null) {
                        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messageTable[109]);
                    }

                    debug.out(4, messageTable[97]);

                    EncryptionKey key = getSessionKey();
                    Credentials fwdedCreds = null;
                    try {
                        fwdedCreds = decryptCredToken(delegCreds, key);
                    } catch (GSSException ge) {
                        // try the message key instead
                        EncryptionKey msgKey = getMessageKey();
                        if ((msgKey == null) || msgKey.equals(key))
                            throw ge;
                        fwdedCreds = decryptCredToken(delegCreds, msgKey);
                    }
                    if (fwdedCreds != null) {
                        delegatedCreds = new Krb5Credential(fwdedCreds);
                        // add the delegated credentials to the subject
                        addCredsToSubject(fwdedCreds);
                    }

                }
                else
                    debug.out(4, messageTable[106]);

                byte[] temp1 = token.getChecksum();
                debug.out(4, messageTable[105]);
                if (!ChannelBindingHash.matches(channelBinding, temp1))
                    I18NException.throwGSSException(GSSException.BAD_BINDINGS, 0, messageTable[118]);
            }

            // initialize sequence number scheme
            if (authenticator.getSeqNumber() != null) {
                inSeqNumber = new LocalSeqNumber(authenticator.getSeqNumber().intValue());
                debug.out(4,messageTable[93] +
                                 inSeqNumber.current() + messageTable[114]);
            }

            if (mutualAuth) {
                KerberosTime now = authenticator.getTime();
                debug.out(4, messageTable[102] +
                                 now.toGeneralizedTimeString());
                debug.out(4,messageTable[95] +
                                 authenticator.getMicroSeconds());
                debug.out(4, messageTable[101] +
                                 outSeqNumber.current());

                EncAPRepPart encApPart = new EncAPRepPart(
                                                        now,
                                                        authenticator.getMicroSeconds(),
                                                        peerSubKey,
                                                        new Integer(outSeqNumber.current()));

                EncryptedData encApRepPart = null;

                if (isDes) {
                    encApRepPart = new EncryptedData(sessionKey, encApPart.asn1Encode(), 12);
                }
                else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
                    encApRepPart = new EncryptedData(sessionKey, encApPart.asn1Encode(), 12);
                }
                else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
                    encApRepPart = new EncryptedData(sessionKey, encApPart.asn1Encode(), 12);
                }
                else {
                    encApRepPart = new EncryptedData(sessionKey, encApPart.asn1Encode(), 12);
                }

                APRep msg = new APRep(encApRepPart);
                return new Krb5Token(1, msg).getTokenBytes();
            }
        }
        catch (GSSException ge) {
            if (debug.on(4))
                ge.printStackTrace();
            throw ge;
        }
        catch (KrbException e) {
            if (debug.on(4))
                e.printStackTrace();
            I18NException.throwGSSException
                (GSSException.FAILURE, e.returnCode(),
                 messageTable[107], new String[] {e.toString()});
        }
        catch (Exception e) {
            if (debug.on(4))
                e.printStackTrace();
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messageTable[107], new String[] {e.toString()});
        }

        return null;
    }

  private EncryptionKey[] lookupServiceKeys(int eType) throws GSSException {

      try {
          Credentials creds = this.credentials.getCredentials();
          return creds.getServiceKeys(eType);
      }catch (Exception e) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, messageTable[146], new String[] {e.toString()});
      }
      return null;
  }

    private KRBCred createDelegCred(Krb5NameElement peer, Credentials localCred, Credentials serviceCreds) throws GSSException {
        Credentials delegCreds = null;

        try {

            // check whether ok to create delegated creds
            int delegate = Config.getInstance().getDefaultIntValue
                (messageTable[159],
                 messageTable[153]);

            debug.out(4, messageTable[154] + delegate);

            if (delegate == 1) {
                // must decide whether ok to create delegated credentials
                if (!serviceCreds.checkDelegate()) {
                    //we don't want to allow delegation
                    contextFlags &= ~CRED_DELEG_FLAG; // turn off flag
                    debug.out(4, messageTable[151]);
                    return null;
                }

            }

            debug.out(4, messageTable[158]);

            KDCOptions kdcOptions = new KDCOptions();
            kdcOptions.set(2, true);
            kdcOptions.set(1, true);

            if (localCred.isRenewable()) {
                kdcOptions.set(8, true);
            }

            // derive delegated creds from the local credentials
            String realm = localCred.getClient().getRealmString();
            ServiceName sName = new ServiceName(messageTable[152], realm, realm);

            Krb5NameElement sname = new Krb5NameElement(sName);

            PrincipalName pname = peer.getPrincipalName();

            HostAddresses hosts = null;
            try {
                hosts = new HostAddresses(pname);
            }
            catch (Exception exc) {
                // deliberately ignored, no addresses are used then
            }

            try {
                if (GSSManagerImpl.useSubjectCredsOnly()) {
                    delegCreds = new Krb5Credential(credentials.getName(),
                                                 sname,
                                                 lifetime,
                                                 lifetime,
                                                 GSSCredential.ACCEPT_ONLY).getCredentials();
                    if (delegCreds.getTicket() == null) {
                        delegCreds = null;
                    }
                }
            } catch (Exception e) {
                if (debug.on(4))
                    debug.out(4, messageTable[160] + e + messageTable[128]);
                delegCreds = null;
            }

            if (delegCreds == null) {
              delegCreds =
                  new com.ibm.security.krb5.internal.CrossRealmCredentials().obtainRenewedCredentials(sName, localCred, kdcOptions, hosts);
            }

            if (GSSManagerImpl.useSubjectCredsOnly()) {
              // add the delegated ticket and the service keys to the subject
              AccessControlContext acc = AccessController.getContext();
              Subject sbj = (Subject)
                  AccessController.doPrivileged(new DelegSubjectAction(this, acc));

              if (sbj != null && !sbj.isReadOnly()) {

            KerberosTicket ticket = new KerberosTicket(delegCreds.getEncoded(),
                                                         new KerberosPrincipal(delegCreds.getClient().toString()),
                                                         new KerberosPrincipal(delegCreds.getServer().toString()),
                                                         delegCreds.getSessionKey().getBytes(),
                             delegCreds.getSessionKey().getEType(),
                             delegCreds.getFlags(),
                                                         delegCreds.getAuthTime(),
                             delegCreds.getStartTime(),
                             delegCreds.getEndTime(),
                             delegCreds.getRenewTill(),
                             delegCreds.getClientAddresses());
            debug.out(4, messageTable[162] + ticket.getServer());


            EncryptionKey[] keys = serviceCreds.getServiceKeys();
            KerberosKey[] kbkeys = null;
            if (keys != null) {
                kbkeys = new KerberosKey[keys.length];
                for (int i=0; i<keys.length; i++) {
                  Integer kvnoI = keys[i].getKeyVersionNumber();
                    kbkeys[i] = new KerberosKey(new KerberosPrincipal
                                        (serviceCreds.getClient().toString()),
                                                keys[i].getBytes(),
                                                keys[i].getEType(),
                                      kvnoI!=null?kvnoI.intValue():0);
                }
            }


            AccessController.doPrivileged(new AddDelegTicketAction(this, sbj, ticket));
            if (kbkeys != null) {
              if (debug.on(4)) {
                      debug.out(4, messageTable[88] +
                         kbkeys.length + messageTable[81]);
            }
              int count = 0;
            Set creds = sbj.getPrivateCredentials();
            synchronized(creds) {
                    for (int i=0; i<kbkeys.length; i++) {
                  if (!creds.add(kbkeys[i])) {
                if (debug.on(4)) {
                             debug.out(4, messageTable[86] +
                       EncryptedData.encTypeToString(kbkeys[i].getKeyType()) +
                       messageTable[83]);
                        }
                  } else {
                    count++;
                        if (debug.on(4)) {
                            debug.out(4, messageTable[82] +
                        EncryptedData.encTypeToString(kbkeys[i].getKeyType()));
                        }
                    }
                }
                    if (debug.on(4)) {
                  debug.out(4, messageTable[80] +
                      count + messageTable[85]);
                }
            }
              }
              debug.out(4, messageTable[135]);
              debug.out(4, messageTable[161]);
        }
              else {
                // no subject, or a read-only one
                debug.out(4, messageTable[156]);
              }
          }

            debug.out(4, messageTable[150] + peer);
            return createKrbCred(hosts, delegCreds);
        }
        catch (KrbException krbE) {
      if (debug.on(4))
                krbE.printStackTrace();
        I18NException.throwGSSException(GSSException.FAILURE, krbE.returnCode(),
             messageTable[157], new Integer[] {new Integer(krbE.returnCode())});
    }
        catch (Exception e) {
            if (debug.on(4))
                e.printStackTrace();
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                 messageTable[155], new String[] {e.toString()});
        }
        return null;
    }

    /**
     * Decrypts a given Ticket token. Only the Ticket.encPart (EncryptedData)
     * is encrypted.
     */
    public static Credentials decryptTicketCreds
        (Ticket tkt, EncryptionKey key) throws GSSException {

        try {

            EncryptedData encPart = tkt.getEncryptedPart();
            byte[] temp = null;
            if (EncryptedData.isDesEncType(key.getEType())) {
              temp = encPart.decrypt(key, 2);
              temp = encPart.reset(temp, true);
            }
            else if (EncryptedData.isAES128EncType(key.getEType())) {
              temp = encPart.decrypt(key, 2);
              temp = encPart.reset(temp, true);
            }
            else if (EncryptedData.isAES256EncType(key.getEType())) {
              temp = encPart.decrypt(key, 2);
              temp = encPart.reset(temp, true);
            }
            else {
              try{
                temp = encPart.decrypt(key, 2);
              }catch (KrbException e) {
                debug.out(4, messageTable[7]);
                temp = encPart.decrypt(key, 8);
              }
            }

            debug.out(4, messageTable[3]);

            EncKrbCredPart part = new EncKrbCredPart(temp);
            PrincipalName cname = part.ticketInfo[0].pname;
            PrincipalName sname = part.ticketInfo[0].sname;
            cname.setRealm(part.ticketInfo[0].prealm);
            sname.setRealm(part.ticketInfo[0].srealm);

            return new Credentials(
                                   tkt,
                                   cname,
                                   sname,
                                   part.ticketInfo[0].key,
                                   part.ticketInfo[0].flags,
                                   part.ticketInfo[0].authtime,
                                   part.ticketInfo[0].starttime,
                                   part.ticketInfo[0].endtime,
                                   part.ticketInfo[0].renewTill,
                                   part.ticketInfo[0].caddr);
        }
        catch (KrbException e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, e.returnCode(),
                messageTable[1], new String[] {e.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                messageTable[0], new String[] {e.toString()});
        }

        return null;
    }

    private static Credentials decryptCredToken
        (KRBCred delegCreds, EncryptionKey key) throws GSSException {

        if (delegCreds.tickets.length != 1) {
           I18NException.throwGSSException
               (GSSException.UNAVAILABLE,
               0, messageTable[2], new Integer[] {new Integer(delegCreds.tickets.length)} );
        }

        try {

          byte[] temp = null;
          if (EncryptedData.isDesEncType(key.getEType())) {
    try{
          byte[] rawbytes = delegCreds.encPart.decrypt(
                           key,
                           14);

            temp = delegCreds.encPart.reset(rawbytes, true);
    }catch (Exception e) {
      // the encrypted part may carry the plain text
      temp = delegCreds.encPart.getBytes();
    }

          }
    else if (EncryptedData.isAES128EncType(key.getEType())) {
            byte[] rawbytes = delegCreds.encPart.decrypt(key, 14);
            temp = delegCreds.encPart.reset(rawbytes, true);
      }
    else if (EncryptedData.isAES256EncType(key.getEType())) {
            byte[] rawbytes = delegCreds.encPart.decrypt(key, 14);
            temp = delegCreds.encPart.reset(rawbytes, true);
      } else {
            temp = delegCreds.encPart.decrypt(key, 14);
        }

            debug.out(4, messageTable[3]);

            EncKrbCredPart part = new EncKrbCredPart(temp);
            PrincipalName cname = part.ticketInfo[0].pname;
            PrincipalName sname = part.ticketInfo[0].sname;
            cname.setRealm(part.ticketInfo[0].prealm);
            sname.setRealm(part.ticketInfo[0].srealm);

            return new Credentials(
                                   delegCreds.tickets[0],
                                   cname,
                                   sname,
                                   part.ticketInfo[0].key,
                                   part.ticketInfo[0].flags,
                                   part.ticketInfo[0].authtime,
                                   part.ticketInfo[0].starttime,
                                   part.ticketInfo[0].endtime,
                                   part.ticketInfo[0].renewTill,
                                   part.ticketInfo[0].caddr);
        }
        catch (KrbException e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, e.returnCode(),
                messageTable[1], new String[] {e.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                messageTable[0], new String[] {e.toString()});
        }

        return null;
    }

    private void verifyAuthenticator(Authenticator authenticator, EncTicketPart tkt)
    throws GSSException {

        KerberosTime now = authenticator.getTime();
        PrincipalName authnClient = authenticator.getClient();

        try {
            now.setMicroSeconds(authenticator.getMicroSeconds());
            if(authnClient.getRealm() == null) {
                authnClient.setRealm(authenticator.getRealm());
            }
        } catch(KrbException e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, e.returnCode(),
                messageTable[62], new String[] {e.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0,
                messageTable[59], new String[] {e.toString()});
        }

        PrincipalName ticketClient = tkt.getClient();
        if (!authnClient.equals(ticketClient)) {
            String otherName = null;
            if (ticketClient != null) otherName = ticketClient.toString();
            if (otherName!=null) {
                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_TOKEN,
                    36, messageTable[73],
                    new String[] {authnClient.toString(), otherName});
            } else {
                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_TOKEN,
                    36, messageTable[65],
                    new String[] {authnClient.toString()});
            }
        }

        if (!now.inClockSkew()) {
            debug.out(4, messageTable[74] +
                             now.toDate() + messageTable[75]);
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                            37, messageTable[72],
                                            new java.util.Date[] {now.toDate()} );
        }

        KerberosTime ctime = tkt.getStartTime();
        if (ctime == null) {
           ctime = tkt.getAuthTime();
        }

        KerberosTime currTime = new KerberosTime(true);
        if (ctime.greaterThanWRTClockSkew(currTime)) {
            debug.out(4, messageTable[77] +
                             ctime.toDate() + messageTable[69] +
                             currTime.toDate() + messageTable[60]);
            I18NException.throwGSSException
                (GSSException.DEFECTIVE_TOKEN, 33,
                messageTable[64], new java.util.Date[] {ctime.toDate(), currTime.toDate()} );
        }

        if (currTime.greaterThanWRTClockSkew(tkt.getEndTime())) {
            debug.out(4, messageTable[58] +
                             currTime.toDate() + messageTable[71] +
                             tkt.getEndTime().toDate() + messageTable[63]);
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 32,
                                            messageTable[61], new java.util.Date[] {currTime.toDate(), tkt.getEndTime().toDate()} );
        }

        TicketFlags ticketFlags = tkt.getTicketFlags();
        if (ticketFlags != null && ticketFlags.get(7)) {

             I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 33,
                                            messageTable[67]);
        }

        if (channelBinding != null) {
            HostAddress ia = channelBinding.getInitiatorHostAddress();
            if (ia != null) {
                HostAddresses addrs = tkt.getClientAddresses();
                if (addrs != null && !addrs.inList(ia)) {
                    InetAddress ip = null;
                    try {
                        ip = ia.getInetAddress();
                    } catch (Exception e) {
                        // leave as null if exception
                    }
                    String ipaddr = null;
                    if (ip != null) {
                        ipaddr = ip.toString();
                    } else {
                        ipaddr = messageTable[45];
                    }
                    I18NException.throwGSSException
                        (GSSException.DEFECTIVE_TOKEN, 38,
                        messageTable[76], new String[] {ipaddr});
                }
            }
        }

        // Replay detection of the authenticator, whatever flags the initiator asked for
        if (replayCache != null) {
            try {
                synchronized(replayCache) {
                    // Change the current time for replay detection
                    replayCache.setCurrentTime(currTime);
                    if (replayCache.checkReplay(authenticator) == true) {
                        I18NException.throwGSSException
                            (GSSException.DUPLICATE_TOKEN, 34,
                            messageTable[66]);
                    }
                }
            }
            catch (RuntimeException e) {
                // runtime failures of the replay cache are reported and
                // the authenticator is rejected
                System.out.println(messageTable[70]);
                e.printStackTrace();
                System.out.println(messageTable[68]);
                I18NException.throwGSSException
                    (GSSException.FAILURE, 34,
                    messageTable[66]);
            }
        }
    }

    private void verifyApRep(Authenticator authenticator, EncAPRepPart apRepPart)
    throws GSSException {

        KerberosTime apRepTime = apRepPart.getTime();
        KerberosTime authenticatorTime = authenticator.getTime();
        debug.out(4, messageTable[179] +
                    apRepTime.toGeneralizedTimeString());
        debug.out(4, messageTable[180] +
                    authenticatorTime.toGeneralizedTimeString());

        try {
            apRepTime.setMicroSeconds(apRepPart.getMicroSeconds());
            authenticatorTime.setMicroSeconds(authenticator.getMicroSeconds());
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messageTable[9], new String[] {messageTable[181]});
        }

        if (!apRepTime.equals(authenticatorTime)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        46,
                        messageTable[178],
                        new java.util.Date[] {apRepTime.toDate(), authenticatorTime.toDate()} );
        }

        if (apRepPart.getMicroSeconds() != authenticator.getMicroSeconds()) {
            debug.out(4,messageTable[182]+apRepPart.getMicroSeconds()+
                                messageTable[177]+authenticator.getMicroSeconds());
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        46,
                        messageTable[176]);
        }
    }

    private int clampLifetime(int lifetime, int credLifetime)
        throws GSSException {

        int res = lifetime;

        if (lifetime == GSSCredential.DEFAULT_LIFETIME) {
            res = credLifetime;
        }
        else if (lifetime < 0) {
            I18NException.throwGSSException
                (GSSException.FAILURE, 0, messageTable[165]);
        }

        res = java.lang.Math.min(res, credLifetime);

        return res;
    } // End Method

    /**
     * Returns the number of seconds remaining for which this context will be valid.
     * @return  Remaining lifetime of this context.
     */
    private int remainingLifetime() {

        if (lifetime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        long currTimeInSec =  System.currentTimeMillis()/1000;
        long timeElapsed = currTimeInSec - startTime;
        long res = lifetime - timeElapsed;

        if (res < 0)
            res = 0;

        return (int)res;
    } // End Method

    @Override
    public String toString() {
        String credName = null;
        String internString = null;

      try {
        PropertyResource p = PropertyResource.getGeneralInstance();
            internString = p.getString(messageTable[45]);

        if (credentials != null)
          credName = credentials.getName().toString();
        else
          credName = internString;

        String myTname = null;

        if (targetName != null)
          myTname = targetName.toString();
        else
           myTname = internString;

        String myState = null;
        if (state == STATE_CONTEXT_TOKEN) {
          myState = p.getString(messageTable[41]);
    } else if (state == STATE_DONE) {
          myState = p.getString(messageTable[39]);
    } else {
          myState = p.getString(messageTable[43]);
    }

        String lifetimePrefix = null;
        String myLifetime = null;
        if (lifetime == Integer.MAX_VALUE) {
          myLifetime = p.getString(messageTable[48]);
    } else if (lifetime > 0) {
          myLifetime = lifetimePrefix + " " +
                                   p.getFormattedString(messageTable[47], new Integer[]{new Integer(lifetime)});
    } else {
          myLifetime = p.getString(messageTable[42]);
    }

        String myProtReady = null;
        if (isProtReady())
          myProtReady = p.getString(messageTable[46]);
    else
          myProtReady = p.getString(messageTable[38]);

        String myTrueString = p.getString(messageTable[53]);
        String myFalseString = p.getString(messageTable[52]);

        String myConfState = null;
        String myCredDelegState = null;
        String myIntegState = null;
        String myMutualAuthState = null;
        String myReplayDetState = null;
        String mySequenceDetState = null;
        if (getConfState())
          myConfState = myTrueString;
    else
          myConfState = myFalseString;

        if (getCredDelegState())
          myCredDelegState = myTrueString;
    else
          myCredDelegState = myFalseString;

        if (getIntegState())
          myIntegState = myTrueString;
    else
          myIntegState = myFalseString;

        if (getMutualAuthState())
          myMutualAuthState = myTrueString;
    else
          myMutualAuthState = myFalseString;

    if (getReplayDetState())
          myReplayDetState = myTrueString;
    else
          myReplayDetState = myFalseString;

    if (getSequenceDetState())
          mySequenceDetState = myTrueString;
    else
          mySequenceDetState = myFalseString;

        String myDelegCred = null;
    try{
          GSSCredentialSpi dCred = getDelegCred();
          if (dCred != null)
            myDelegCred = dCred.toString();
          if (myDelegCred == null)
            myDelegCred = p.getString(messageTable[40]);
    }catch(Exception e){
    myDelegCred = internString;
    }

        return p.getFormattedString(messageTable[51], new Object[]{credName, myTname, myState, myLifetime,
                                                    myProtReady,
                                                    myConfState,
                                                    myCredDelegState,
                                                    myIntegState,
                                                    myMutualAuthState,
                                                    myReplayDetState})
                   + p.getFormattedString(messageTable[50], new Object[]{mySequenceDetState, myDelegCred});
       }
      catch (Exception e) {
          debug.out(4, messageTable[44] + e.toString());
       }
      return messageTable[49];

    } // End Method

    /**
     * Initialize the sequence number either with a positive random
     * value or with a user defined value
     * @param seqNumber LocalSeqNumber for the local context
     */

    private void initSeqNumber(LocalSeqNumber seqNumber) {
        int initSeqNumber = seqNumber.current();

        // initialize sequence number locally
        if (initSeqNumber == 0) {
            initSeqNumber = (int) (Math.random() * 16384.0);
        }
        initSeqNumber = Math.abs(initSeqNumber);
        seqNumber.init(initSeqNumber);
    }

    private void checkContextUsable() throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, messageTable[5]);
        }

        if (!protReady) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[163]);
        }

        // Check that the context has not expired
        if (remainingLifetime() <= 0) {
            I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0, messageTable[164]);
        }
    } // End Method

    private void checkDelegationPermission(Krb5NameElement peer) {

        SecurityManager sm = Krb5MechFactory.getSecurityManager();

        if (sm == null) return; // nothing to check

        // repeat kerberos name
        String peerName = "" + peer.toString() + "";

        // repeat kerberos host realm
        String realm = peer.getRealm();
        String tgt = messageTable[35] + realm + "" + realm + "";

        sm.checkPermission(new DelegationPermission(peerName + " " + tgt));
    }

    private void checkServicePermission(String server, String mechanism) {
        SecurityManager sm = Krb5MechFactory.getSecurityManager();

        if (sm == null) return; // nothing to check

        sm.checkPermission(new ServicePermission(server, mechanism));
    }

    private EncryptionKey getMessageKey() {
        EncryptionKey key = null;

        if (isInitiator) {
            if (peerSubKey != null) {
                key = peerSubKey;
            } else if (localKey != null) {
                key = localKey;
            } else {
                key = sessionKey;
            }
        } else {
            if (localKey != null) {
                key = localKey;
            } else if (peerSubKey != null) {
                key = peerSubKey;
            } else {
                key = sessionKey;
            }
        }

        return key;
    }

    private EncryptionKey getSessionKey() {
        EncryptionKey key = null;

        if (sessionKey != null) {
            key = sessionKey;
        }

        return key;
    }

    private KRBCred createKrbCred(HostAddresses hosts, Credentials delegCreds)
        throws KrbException, UnknownHostException, Exception {

        Date authTime = delegCreds.getAuthTime();
        Date startTime = delegCreds.getStartTime();
        Date endTime = delegCreds.getEndTime();
        Date renewTill = delegCreds.getRenewTill();
        // the client addresses of the ticket are copied into the KRB-CRED
        KrbCredInfo kcinfo = new KrbCredInfo(
                                             delegCreds.getSessionKey(),
                                             delegCreds.getClient().getRealm(),
                                             delegCreds.getClient(),
                                             delegCreds.getTicketFlags(),
                                             ((authTime != null) ? new KerberosTime(authTime) : null),
                                             ((startTime != null) ? new KerberosTime(startTime) : null),
                                             ((endTime != null) ? new KerberosTime(endTime) : null),
                                             ((renewTill != null) ? new KerberosTime(renewTill) : null),
                                             delegCreds.getTicket().getRealm(),
                                             delegCreds.getTicket().getServer(),
                                             new HostAddresses(delegCreds.getClientAddresses()));

        KrbCredInfo [] kcinfos = new KrbCredInfo[1];
        kcinfos[0] = kcinfo;
        Ticket [] tickets = new Ticket[1];
        tickets[0] = delegCreds.getTicket(); //1st ticket

        KerberosTime now = new KerberosTime(true);
        EncKrbCredPart part =
            new EncKrbCredPart(kcinfos,
                               now,
                               new Integer(now.getMicroSeconds()),
                               new Integer((int)now.getTime()),
                               new HostAddress(), // localAddr
                               hosts); // clientAdress

        EncryptionKey key = getSessionKey();

        EncryptedData encPart = null;
        if (EncryptedData.isDesEncType(key.getEType())) {
            byte[] bytes = part.asn1Encode();
            encPart = new EncryptedData(EncryptionKey.NULL_KEY,
                                        bytes,
                                        14);
        }
        else {
            encPart = new EncryptedData(key,
                                        part.asn1Encode(),
                                        14);
        }

        return new KRBCred(tickets, encPart);
    }

    private EncryptionKey generateSubKey(final EncryptionKey key) throws Exception {

    int etype = key.getEType();
        String algorithm = null;

    if (EncryptedData.isRc4HMacEncType(etype)) {algorithm = messageTable[168];}
    else if (etype == 16) {algorithm = messageTable[169];}
    else if (etype == 17) {algorithm = messageTable[170];}
    else if (etype == 18) {algorithm = messageTable[170];}
    else algorithm = messageTable[171];
        KeyGenerator kg = KeyGenerator.getInstance(algorithm);
    if (etype == 18) {kg.init(256, new SecureRandom());}
    else if (EncryptedData.isRc4HMacEncType(etype)) {kg.init(key.getBytes().length << 3, new SecureRandom());}
        else kg.init(new SecureRandom());
        SecretKey sk = kg.generateKey();

        return new EncryptionKey(sk.getEncoded(), etype, key.getKeyVersionNumber());
    }

    @Override
    public void setNegMechs(Oid[] mechOids, GSSCredential initiatorCred) throws GSSException {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messageTable[167]);
        return;
    }

    static int readDerLength (byte b, InputStream s) throws GSSException {
        int length = -1;

        int first = b & 0xff;

        if (( first & 0x80 ) == 0 )
            return first;

        int octets = first & 0x7f; // get number of octets in length

        // check for valid octet length
        if (octets >= 0 && octets <= 4) {
            // build up length
            try {
                length = 0;

                for (; octets > 0; octets--) {
                    length <<= 8;
                    length += (0xff & s.read());
                }
            }catch (Exception e) {
                I18NException.throwGSSException
                    (GSSException.DEFECTIVE_CREDENTIAL,
                    0, messageTable[90]);
            }
            return length;
        }

        I18NException.throwGSSException
            (GSSException.DEFECTIVE_CREDENTIAL,
            0, messageTable[90]);
        return length;
    }

    /** try to remove the service ticket for the acceptor for the
        client out of the subject such that the same client can
        get the same ticket for a different service
    */
    private boolean removeTicketFromSubject() {

        boolean retval = false;

        if (serviceCreds == null || disposed ) {
            return retval;
        }

        AccessControlContext acc = AccessController.getContext();
        Subject sbj = (Subject)
              AccessController.doPrivileged(new DisposeSubjectAction(this, acc));

        if (sbj != null && !sbj.isReadOnly()) {
            Set creds = sbj.getPrivateCredentials();
            KerberosTicket ktkt = null;

            // tickets are matched by client and server names
            synchronized(creds) {
                for (Iterator iter = creds.iterator(); iter.hasNext(); ) {
                    Object obj = iter.next();
                    if (!(obj instanceof KerberosTicket))
                        continue;
                    ktkt = (KerberosTicket) obj;
                    if (ktkt.getClient().toString()
                            .equals(serviceCreds.getClient().toString()) &&
                            ktkt.getServer().toString()
                                    .equals(serviceCreds.getServer().toString())) {
                        creds.remove(ktkt);
                        retval = true;
                        break;
                    }
                } // End loop on iter
                return retval;
            } // End synchronized block
        } // End if
        return retval;

    } // End removeTicketFromSubject

    @Override
    public Object inquireSecContext(InquireType type) throws GSSException {
        if (!isEstablished())
            throw new GSSException(GSSException.NO_CONTEXT,-1,messageTable[31]);
        switch (type) {
            case KRB5_GET_SESSION_KEY:
                return new SessionKeyInfo(getMessageKey());
            case KRB5_GET_CONTEXT_FLAGS:
                return flagValues.clone();
            case KRB5_GET_AUTHZ_DATA:
                if (isInitiator())
                    throw new GSSException(GSSException.UNAVAILABLE,-1,messageTable[29]);
                return authzData==null ? null : authzData.clone();
            case KRB5_GET_AUTHTIME:
                return authTime;
            default:
                throw new GSSException(GSSException.UNAVAILABLE,-1,messageTable[30]);
        }
    }

    /**
     * Requests that delegation policy be performed during context
     * establishment; ignored once the context can no longer be configured.
     *
     * @param  state true indicates that the delegation policy is wanted.
     */
    @Override
    public void requestDelegPolicy(boolean state) throws GSSException {
        if (disposed || !requestable || !isInitiator || (this.state != STATE_INIT))
        {
            /* do nothing */
        } else {
            delegPolicy = state;
        }
    }

    /**
     * Obtains the state of the delegation policy state.
     * Does not trigger any protocol action.
     *
     * @return  true if the delegation policy state has been enabled.
     */
    @Override
    public boolean getDelegPolicyState()
    {
        return delegPolicy;
    }

    public void setFlagValues(boolean[] flagValues) {
        this.flagValues = flagValues;
    }

    public void setAuthTime(String string) {
        authTime = string;
    }

    public void setAuthzData (com.ibm.security.jgss.AuthorizationDataEntry[] authzData) {
        this.authzData = authzData;
    }

  // adds forwarded credentials and their service keys to the current subject
  private void addCredsToSubject(Credentials creds) {
    if (GSSManagerImpl.useSubjectCredsOnly()) {
      /** get Subject, if one exists */
      AccessControlContext acc = AccessController.getContext();
      Subject sbj = (Subject)
        AccessController.doPrivileged(new ForwardedSubjectAction(this, acc));

      if (sbj != null && !sbj.isReadOnly()) {
        KerberosTicket ticket = Krb5Util.credsToTicket(creds);
        EncryptionKey[] keys = creds.getServiceKeys();
        KerberosKey[] kbkeys = null;
        if (keys != null) {
            kbkeys = new KerberosKey[keys.length];
            for (int i=0; i<keys.length; i++) {
                Integer kvnoI = keys[i].getKeyVersionNumber();
                kbkeys[i] = new KerberosKey(new KerberosPrincipal
                                (creds.getClient().toString()),
                                keys[i].getBytes(),
                                keys[i].getEType(),
                                kvnoI!=null?kvnoI.intValue():0);
            }
        }
        AccessController.doPrivileged(new AddForwardedTicketAction(this, sbj, ticket));
        if (kbkeys != null) {
            if (debug.on(4)) {
                debug.out(4, messageTable[88] +
                             kbkeys.length + messageTable[81]);
            }
            int count = 0;
            Set creds2 = sbj.getPrivateCredentials();
            synchronized(creds2) {
                for (int i=0; i<kbkeys.length; i++) {
                    if (!creds2.add(kbkeys[i])) {
                        if (debug.on(4)) {
                            debug.out(4, messageTable[86] +
                                     EncryptedData.encTypeToString(kbkeys[i].getKeyType()) +
                                     messageTable[83]);
                        }
                    } else {
                        count++;
                        if (debug.on(4)) {
                            debug.out(4, messageTable[82] +
                                    EncryptedData.encTypeToString(kbkeys[i].getKeyType()));
                        }
                    }
                }
                if (debug.on(4)) {
                    debug.out(4, messageTable[80] +
                                 count + messageTable[85]);
                }
            }
        }
        debug.out(4, messageTable[84]);
        } // End if
        else { // no subject, or a read-only one
            debug.out(4, messageTable[87]);
        }
      }
    }

    /**
     * Returns the source name of the given context.
     * @return the source name
     */
    static Krb5NameElement getSourceName(Krb5ContextImpl ctx) {
        return ctx.srcName;
    }

    static Debug getDebug() {
        return debug ;
    }

} // End Class
