/*
 * Acquires a Kerberos credential for the GSS layer and reports its principal, usage and remaining
 * lifetimes. Each constructor calls init, which runs acquireCredentials to pick a source from the
 * caller type, the subject-credentials mode and the usage. init then takes the principal name and
 * start time from the result and records an end time for each role through
 * applyCredentialLifetimes. Sources include tickets in the current Subject, a login through
 * GSSUtil, default or named Kerberos credentials and service credentials, several of them reached
 * through privileged actions that read this object through the static accessors at the end. End
 * times are stored as seconds after startTime, with Integer.MAX_VALUE meaning no limit; the
 * lifetime getters turn them into seconds remaining until dispose makes them fail.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.HttpCaller;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class Krb5Credential implements GSSCredentialSpi {

    /**
     * Logger for tracing: level 5 covers acquisition and lifetimes and level 4 covers Subject
     * updates. It is also handed to privileged actions through getDebug.
     */
    private Debug debug = new Debug(null);
    /**
     * The Kerberos credentials in use, set by init or by the Credentials constructor and cleared
     * by dispose, so getCredentials returns null afterwards.
     */
    private Credentials credentials = null;
    /**
     * Principal taken from the credentials' client, not from the name passed in; null after
     * dispose.
     */
    private GSSNameSpi name = null;
    /**
     * Kept only when init receives a non-null target; otherwise it stays null.
     */
    private GSSNameSpi targetName = null;
    /**
     * Role the lifetimes were computed for; isInitiatorCredential and isAcceptorCredential read
     * only this field.
     */
    private int usage = GSSCredential.INITIATE_ONLY;
    /**
     * Accept and init end times in seconds counted from startTime, or Integer.MAX_VALUE for no
     * limit. For example, an initiator asking for 600 seconds on a ticket with an hour left stores
     * 600 as its init end time.
     */
    private long acceptEndTime = 0;
    private long initEndTime = 0;
    /**
     * Acquisition moment in seconds since the epoch; while it is zero, toString shows it as not
     * available.
     */
    private long startTime = 0;
    /**
     * Set only by the six-argument constructor; false otherwise.
     */
    private boolean skipLookup = false;
    /**
     * An HttpCaller selects the Subject-ticket path in acquireCredentials, and CALLER_UNKNOWN is
     * replaced by a role-specific value before logins and privileged actions.
     */
    private GSSCaller caller = GSSCaller.CALLER_UNKNOWN;
    /**
     * Checked by the lifetime getters, which throw UNAVAILABLE once dispose has run.
     */
    private boolean disposed = false;

    /**
     * Message text, resource keys and trace fragments, looked up by index throughout the class and
     * filled once at class load.
     */
    private static final String[] strings;

    static {
        // Scrambled string table; entries are restored by decode().
        String[] encoded = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // Each entry is restored here once, so every later lookup is a plain array read.
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    /**
     * Restores an entry by XORing each character with a key chosen by its position modulo 5:
     * positions 0 to 4 use 70, 80, 40, 33 and 5, and position 7 uses 40 again. The result is
     * interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
            case 0:
                key = 70;
                break;
            case 1:
                key = 80;
                break;
            case 2:
                key = 40;
                break;
            case 3:
                key = 33;
                break;
            default:
                key = 5;
                break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Delegates to Krb5MechFactory; no provider object is built here.
     */
    public Provider getProvider() {
        return Krb5MechFactory.getNullProvider();
    }

    /**
     * Clears the references but keeps usage and the times. Only the lifetime getters check the
     * flag, while getName and getCredentials simply return null afterwards.
     */
    public void dispose() throws GSSException {
        disposed = true;
        name = null;
        credentials = null;
    }

    public GSSNameSpi getName() throws GSSException {
        return name;
    }

    /**
     * Seconds left for initiating: startTime plus the stored init end time minus now, floored at
     * zero. Example: initEndTime 600 read 100 seconds after startTime gives 500, and read 700
     * seconds after it gives 0.
     */
    public int getInitLifetime() throws GSSException {
        if (disposed) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[63]);

        // An acceptor-only credential reports zero instead of throwing.
        if (isInitiatorCredential() == false) {
            this.debug.out(5, strings[70]);
            return 0;
        }

        // The no-limit marker is returned unchanged, so elapsed time never shrinks it.
        if (this.initEndTime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long lifetime = this.startTime + this.initEndTime - System.currentTimeMillis()/1000;

        if (lifetime < 0) {
            lifetime = 0;
        }
        return (int) lifetime;
    }

    /**
     * Same computation as getInitLifetime, using acceptEndTime; an initiator-only credential
     * reports zero.
     */
    public int getAcceptLifetime() throws GSSException {
        if (disposed) I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[63]);

        if (isAcceptorCredential() == false) {
            this.debug.out(5, strings[62]);
            return 0;
        }
        // An acceptTime of zero stores this marker, so an acceptor with no requested limit reports
        // no limit.
        if (this.acceptEndTime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long lifetime = this.startTime + this.acceptEndTime - System.currentTimeMillis()/1000;

        if (lifetime < 0) {
            lifetime = 0;
        }
        return (int) lifetime;
    }

    /**
     * True for INITIATE_ONLY and INITIATE_AND_ACCEPT; any other stored value counts as neither
     * role.
     */
    public boolean isInitiatorCredential() throws GSSException {
        return this.usage == GSSCredential.INITIATE_ONLY
            || this.usage == GSSCredential.INITIATE_AND_ACCEPT;
    }

    /**
     * True for ACCEPT_ONLY and INITIATE_AND_ACCEPT.
     */
    public boolean isAcceptorCredential() throws GSSException {
        return this.usage == GSSCredential.ACCEPT_ONLY
            || this.usage == GSSCredential.INITIATE_AND_ACCEPT;
    }

    /**
     * Taken from the factory whatever the credential's state, even after dispose.
     */
    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5Oid();
    }

    /**
     * Records the caller before init so acquisition can take the HTTP path and use role-specific
     * logins. lifetime and acceptTime are in seconds, and zero asks for the default.
     */
    public Krb5Credential(GSSCaller caller, GSSNameSpi aName,
              int lifetime, int acceptTime, int usage)
              throws GSSException {
        this.caller = caller;
        init(aName, null, lifetime, acceptTime, usage);
    }

    /**
     * Leaves caller at CALLER_UNKNOWN; acquisition substitutes a role-specific caller where one is
     * needed.
     */
    public Krb5Credential(GSSNameSpi aName,
              int lifetime, int acceptTime, int usage)
              throws GSSException {
        init(aName, null, lifetime, acceptTime, usage);
    }


    /**
     * Same as the five-argument form, but it also records skipLookup before init runs.
     */
    public Krb5Credential(GSSNameSpi aName,
              GSSNameSpi target,
              int lifetime, int acceptTime, int usage,
              boolean skipLookup) throws GSSException {
                  this.skipLookup = skipLookup;
                  init(aName, target, lifetime, acceptTime, usage);
    }

    /**
     * Passes the target through to init, which stores it only when it is non-null.
     */
    public Krb5Credential(GSSNameSpi aName,
              GSSNameSpi target,
              int lifetime, int acceptTime, int usage)
              throws GSSException {
        init(aName, target, lifetime, acceptTime, usage);
    }

    /**
     * Acquisition comes first because the name and the lifetimes both come from the credentials
     * found. The start time is read before the lifetimes so that the end times are measured from
     * that instant.
     */
    private void init(GSSNameSpi aName, GSSNameSpi target,
          int lifetime, int acceptTime, int usage)
          throws GSSException {
        try {
            if (target != null) {
                targetName = target;
            }

            this.credentials = acquireCredentials(aName, usage);
            // The reported name is the credentials' client principal, which may differ from aName
            // when default credentials were used.
            this.name = new Krb5NameElement(credentials.getClient());
            this.debug.out(5, strings[61] + this.name);

            this.startTime = System.currentTimeMillis()/1000;

            applyCredentialLifetimes(usage, lifetime, acceptTime,
                                     this.startTime,
                                     this.credentials);

            this.usage = usage;

            logCredentials();

        } catch (GSSException e) {
            // A GSSException keeps its own major code; any other exception becomes FAILURE, with
            // the exception text as the message argument.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                strings[60],
                new String[] { e.toString()});
        }
    }

    /**
     * Package-private shortcut with no name and zero lifetimes, so acquisition searches without a
     * principal and the lifetimes take their defaults.
     */
    Krb5Credential(int usage)
        throws GSSException {
        this(null, 0, 0, usage);
    }

    /**
     * Stores the init end time relative to startTime. Zero takes the ticket's remaining seconds, a
     * positive value takes the smaller of the request and the ticket, and a negative value throws
     * FAILURE. Example: endTime 3600 with lifetime 600 gives 600, and with lifetime 7200 gives
     * 3600.
     */
    private void setInitLifetime(long endTime, long lifetime)
        throws GSSException {
        this.debug.out(5, strings[1] + lifetime + strings[2]);
        if (lifetime == 0) {
            this.initEndTime = endTime;
        } else if (lifetime > 0) {
            this.initEndTime = Math.min(endTime, lifetime);
        } else {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                strings[0]);
        }
    }

    /**
     * Zero stores the Integer.MAX_VALUE no-limit marker, a positive acceptTime is stored as given,
     * and a negative one throws FAILURE.
     */
    private void setAcceptLifetime(long endTime, long acceptTime)
        throws GSSException {

        this.debug.out(5, strings[64] + acceptTime + strings[2]);
        if (acceptTime == 0) {
            this.acceptEndTime = Integer.MAX_VALUE;
        } else if (acceptTime > 0) {
            this.acceptEndTime = acceptTime;
        } else {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0,
                strings[0]);
        }
    }

    /**
     * Checks that the credentials exist and have not expired, works out how many seconds they
     * still cover and hands that bound to the setters for the given usage. Credentials with no end
     * time are treated as covering 86400 seconds, one day.
     */
    private void applyCredentialLifetimes(int usage, long lifetime,
                                          long acceptTime, long startTime,
                                          Credentials credentials) throws GSSException {
        // Null credentials throw NO_CRED here, before any end time is read.
        if (credentials == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            strings[69]);
        }

        long endTime = -1;
        long reqLifetime = 0;


        if (credentials.getEndTime() != null) {
            // Converted to whole seconds since the epoch to match startTime.
            endTime = credentials.getEndTime().getTime()/1000;
            if (this.debug.on(5)) {
                this.debug.out(5,
                               strings[65] + endTime + strings[6] + (new Date(endTime*1000)));
            }

            // An end time at or before the acquisition moment means the credentials have already
            // expired.
            if (endTime <= startTime) {
                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0,
                                                strings[67]);
            }
            // Remaining seconds are measured from a fresh clock read, so an end one hour from now
            // gives about 3600.
            reqLifetime = endTime - System.currentTimeMillis()/1000;
            this.debug.out(5, strings[66] + reqLifetime + strings[2]);

        } else {
            reqLifetime = 60*60*24;
            this.debug.out(5, strings[68] + reqLifetime + strings[2]);
        }

        // This also catches an end time that passed between the start-time read and the fresh
        // clock read.
        if (reqLifetime <= 0) {
            I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0,
                                            strings[67]);
        }

        // Only the roles that usage covers get an end time. The other stays zero, which the
        // getters never use because they check the role first.
        switch (usage) {
        case GSSCredential.INITIATE_ONLY:
            setInitLifetime(reqLifetime, lifetime);
            break;

        case GSSCredential.ACCEPT_ONLY:
            setAcceptLifetime(reqLifetime, acceptTime);
            break;

        case GSSCredential.INITIATE_AND_ACCEPT:
            setInitLifetime(reqLifetime, lifetime);
            setAcceptLifetime(reqLifetime, acceptTime);
            break;

        // Any value other than the three GSSCredential usage constants fails with FAILURE, with
        // the usage as the message argument.
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[21], new Integer[] { new Integer(usage)});
        }
    }

    /**
     * Package access to the underlying credentials; null after dispose.
     */
    Credentials getCredentials() {
        return this.credentials;
    }

    /**
     * Chooses a credential source. An HTTP caller that initiates first tries a ticket from the
     * current Subject, logging in where that is allowed. Otherwise
     * GSSManagerImpl.useSubjectCredsOnly picks between the Subject-based and the direct lookups
     * for each usage. For combined usage in Subject mode, this may set caller to CALLER_ACCEPT.
     */
    private Credentials acquireCredentials(GSSNameSpi aName , int usage)
        throws GSSException {
        Credentials creds = null;
        // Always true here. Passing strict makes a helper throw on failure, while passing !strict
        // makes it return null so the next source can be tried.
        boolean strict = true;

        if (this.caller instanceof HttpCaller
            && (usage == GSSCredential.INITIATE_ONLY ||
                usage == GSSCredential.INITIATE_AND_ACCEPT)) {
            AccessControlContext acc = AccessController.getContext();
            // Subject bound to the current access control context; null when none is bound.
            Subject subject = Subject.getSubject(acc);
            String server = null;
            String client = null;

            this.debug.out(5, strings[15] + aName);
            KerberosTicket ticket = SubjectCredentials.getCredential(subject,
                                                                                      server,
                                                                                      client,
                                                                                      KerberosTicket.class);
            // A login is tried only when GSSUtil does not restrict lookup to Subject credentials,
            // and the new Subject is searched the same way.
            if (ticket == null && !GSSUtil.useSubjectCredsOnly()) {
                try {
                    Subject s = GSSUtil.login(this.caller, GSSUtil.GSS_KRB5_MECH_OID);
                    ticket = SubjectCredentials.getCredential(s,
                                                                               server,
                                                                               client,
                                                                               KerberosTicket.class);
                } catch (LoginException le) {
                    this.debug.out(5, strings[20]);

                    // A login failure is reported as NO_CRED, with the LoginException kept as the
                    // cause.
                    GSSException ge = new GSSException(GSSException.NO_CRED);
                    ge.initCause(le);
                    throw ge;
                }
            }
            // Conversion failures are only traced; creds stays null and control falls through to
            // the general lookup below.
            try {
                creds = credentialsFromTicket(ticket);
            } catch (KrbException e) {
                this.debug.out(5, strings[12]);
            } catch (IOException ioe) {
                this.debug.out(5, strings[12]);
            }

            if (creds != null) {
                this.debug.out(5,
                               strings[19]);
                return creds;
            }
        }

        // Subject mode: an initiator reads a ticket from the Subject and falls back to named
        // credentials, which are then stored back into the Subject.
        if (GSSManagerImpl.useSubjectCredsOnly()) {
            if (usage == GSSCredential.INITIATE_ONLY) {
                this.debug.out(5, strings[22] + GSSManagerImpl.useAllCreds());
                // Strict exactly when useAllCreds is false, so a missing ticket throws here unless
                // the named-credential fallback is allowed.
                creds = acquireTicketCredentials(aName, !GSSManagerImpl.useAllCreds());
                if (creds == null && GSSManagerImpl.useAllCreds()) {
                    this.debug.out(5, strings[25]);
                    creds = acquireNamedCredentials(aName, strict);
                    if (creds != null)
                        installSubjectCredentials(creds);
                }
            } else if (usage == GSSCredential.ACCEPT_ONLY) {
                this.debug.out(5, strings[24]);
                creds = acquireServiceCredentials(aName, strict);
            } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                this.debug.out(5, strings[13] + GSSManagerImpl.useAllCreds());

                // Combined usage defaults the caller to the acceptor role, which
                // acquireInitiateCredentials then passes to its privileged action instead of
                // CALLER_INITIATE.
                this.caller = (this.caller == GSSCaller.CALLER_UNKNOWN) ?
                    GSSCaller.CALLER_ACCEPT : this.caller;

                creds = acquireInitiateCredentials(aName);
                if (creds == null && GSSManagerImpl.useAllCreds()) {
                    this.debug.out(5, strings[25]);
                    creds = acquireNamedCredentials(aName, strict);
                    if (creds != null)
                        installSubjectCredentials(creds);
                }
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[21], new Integer[] { new Integer(usage)});
            }
        } else {
            // Non-Subject mode: an initiator tries named or default credentials, then a Subject
            // ticket, then a ticket from KerberosTicketAction. The first two are non-strict, so a
            // null result moves on to the next source.
            if (usage == GSSCredential.INITIATE_ONLY) {
                this.debug.out(5, strings[17] + GSSManagerImpl.useAllCreds());
                creds = acquireNamedCredentials(aName, !strict);
                if (creds == null) {
                    this.debug.out(5, strings[18]);
                    creds = acquireTicketCredentials(aName, !strict);
                }
                if (creds == null) {
                    this.debug.out(5, strings[23]);
                    creds = acquireInitiateCredentials(aName);
                }
            } else if (usage == GSSCredential.ACCEPT_ONLY) {
                this.debug.out(5, strings[16]);
                // An acceptor needs service credentials and fails strictly in both modes.
                creds = acquireServiceCredentials(aName, strict);
            } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                this.debug.out(5, strings[14]);
                // Combined usage starts from service credentials, then looks up named credentials
                // for the service's client principal. If that lookup throws, it falls back to
                // default credentials.
                Credentials serviceCreds = acquireServiceCredentials(aName, strict);
                Krb5NameElement kname = new Krb5NameElement(serviceCreds.getClient());
                try {
                    creds = acquireNamedCredentials(kname, !strict);
                } catch (Exception e){
                    creds = acquireNamedCredentials(null, !strict);
                }
                acquireTicketCredentials(aName, !strict);
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[21], new Integer[] { new Integer(usage)});
            }
        }

        return creds;
    }

    /**
     * Looks up credentials for aName's string form, or the default credentials when aName is null,
     * and drops a result whose client principal string does not exactly equal the requested name.
     * Strict mode turns lookup errors into FAILURE and an empty result into NO_CRED; otherwise
     * both give null.
     */
    private Credentials acquireNamedCredentials(GSSNameSpi aName, boolean strict)
        throws GSSException {
        Credentials creds = null;
        String namePart = null;

        try {
            if (aName == null) {
                this.debug.out(5, strings[27]);
                creds = Credentials.acquireDefaultCreds();
            } else {
                namePart = aName.toString();
                this.debug.out(5, strings[26] + namePart);
                creds = Credentials.acquireCreds(namePart, null);
                if (creds != null &&
                    !creds.getClient().toString().equals(namePart)) {
                    this.debug.out(5, strings[29] + creds.getClient().toString());
                    creds = null;
                }
            }
        } catch (Exception e) {
            if (strict) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[31], new String[] { e.toString()});
            }
        }

        if (creds == null && strict) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            strings[8], new String[] { namePart==null ? strings[30] : namePart});
        }

        if (creds != null)
            this.debug.out(5,
                           strings[28]);

        return creds;
    }

    /**
     * Fetches service credentials through ServiceCredsAction, run with the captured access control
     * context. A failed action or a null result always throws NO_CRED, because the handlers below
     * do not catch those GSSExceptions. strict governs only argument and realm errors and the
     * final null check.
     */
    private Credentials acquireServiceCredentials(GSSNameSpi aName, boolean strict)
        throws GSSException {
        Credentials creds = null;
        String namePart = null;
        String service = null;

        try {
            if (aName != null) {
                namePart = aName.toString();
            }

            // service is used only in messages, with a placeholder when no name was given.
            service = (namePart==null) ? strings[11] : namePart;
            this.debug.out(5, strings[7] + service);

            AccessControlContext acc = AccessController.getContext();
            ServiceCreds krbCreds = null;
            try {
                krbCreds = AccessController.doPrivileged(new ServiceCredsAction(this, namePart, acc));
            } catch (PrivilegedActionException pae) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                strings[10], new String[]{service});
            }

            if (krbCreds == null) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                strings[10], new String[] { service});
            }

            // With no name or an empty one, Credentials is built with the principal that the
            // service credentials report.
            if (namePart == null || namePart.equals("")) {
                namePart = krbCreds.getName();
            }

            creds = new Credentials(namePart, krbCreds);
        } catch (IllegalArgumentException iae) {
            if (strict) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[9], new String[] { iae.getMessage()});
            }
        } catch (RealmException re) {
            if (strict) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[9], new String[] {re.getMessage()});
            }
        }

        if (creds == null && strict) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[8], new String[] { service});
        }

        return creds;
    }

    /**
     * In Subject mode, copies newly acquired credentials into the current Subject as a
     * KerberosTicket and, when service keys exist, as KerberosKeys for the client principal.
     * Nothing happens outside Subject mode or when the Subject is absent or read-only; the
     * credentials are still returned to the caller.
     */
    @SuppressWarnings("unchecked")
    private void installSubjectCredentials(Credentials newCreds)
        throws GSSException {
        if (!GSSManagerImpl.useSubjectCredsOnly()) {
            return;
        }

        EncryptionKey key = newCreds.getSessionKey();
        AccessControlContext acc = AccessController.getContext();
        // The Subject is read inside a privileged action that receives the captured context.
        Subject subject = (Subject) AccessController.doPrivileged(
            new SubjectContextAction(this, acc));
        if (subject == null || subject.isReadOnly()) {
            this.debug.out(4,
                           strings[53]);
            return;
        }

        KerberosTicket ticket =
            new KerberosTicket(newCreds.getEncoded(),
                               new KerberosPrincipal(
                                   newCreds.getClient().toString()),
                               new KerberosPrincipal(
                                   newCreds.getServer().toString()),
                               key.getBytes(), key.getEType(),
                               newCreds.getFlags(),
                               newCreds.getAuthTime(),
                               newCreds.getStartTime(),
                               newCreds.getEndTime(),
                               newCreds.getRenewTill(),
                               newCreds.getClientAddresses());

        // Service keys become KerberosKeys owned by the client principal; a missing key version
        // number is stored as 0.
        EncryptionKey[] svcKeys = newCreds.getServiceKeys();
        KerberosKey[] krbKeys = null;

        if (svcKeys != null) {
            krbKeys = new KerberosKey[svcKeys.length];
            for (int i = 0; i < svcKeys.length; i++) {
                Integer version = svcKeys[i].getKeyVersionNumber();
                krbKeys[i] = new KerberosKey(
                    new KerberosPrincipal(newCreds.getClient().toString()),
                    svcKeys[i].getBytes(), svcKeys[i].getEType(),
                    (version != null ? version.intValue() : 0));
            }
        }

        // The ticket is added by a privileged action, while the keys below go straight into the
        // private credential set.
        AccessController.doPrivileged(new TicketCredentialAction(this, subject, ticket));

        if (krbKeys != null) {
            if (this.debug.on(4)) {
                this.debug.out(4,
                               strings[56] + krbKeys.length +
                               strings[58]);
            }
            int numAdded = 0;
            Set set = subject.getPrivateCredentials();
            // Holds the set's monitor so the adds and the count are not interleaved with other
            // code that locks the same set. Set.add returns false for an equal key already
            // present; that case is traced and not counted, so three keys with one already present
            // give numAdded 2.
            synchronized(set) {
                for (int i = 0; i < krbKeys.length; i++) {
                    if (!set.add(krbKeys[i])) {
                        if (this.debug.on(4)) {
                            this.debug.out(4,
                                           strings[55] +
                                           EncryptedData.encTypeToString(krbKeys[i].getKeyType()) +
                                           strings[57]);
                        }
                    } else {
                        numAdded++;
                        if (this.debug.on(4)) {
                            this.debug.out(4,
                                           strings[50] +
                                           EncryptedData.encTypeToString(krbKeys[i].getKeyType()));
                        }
                    }
                }
                if (this.debug.on(4)) {
                    this.debug.out(4,
                                   strings[51] + numAdded +
                                   strings[52]);
                }
            }
        }

        this.debug.out(4,
                       strings[54]);
    }


    /**
     * Looks for a ticket in the current context for aName through TicketByClientAction, passing a
     * TGS name built from a table prefix and the realm. A name that is not a Krb5NameElement
     * throws when strict; otherwise the search runs with no name. In strict mode every failure or
     * absence becomes a GSSException; otherwise the method returns null.
     */
    @SuppressWarnings("deprecation")
    private Credentials acquireTicketCredentials(GSSNameSpi aName, boolean strict)
        throws GSSException {
        Credentials cred = null;
        String namePart = null;
        String tgsName = null;

        if (aName != null) {
            if (aName instanceof Krb5NameElement) {
                namePart = aName.toString();
                String realm = ((Krb5NameElement) aName).getRealm();
                tgsName = strings[34] + realm + "" + realm;
            } else {
                if (strict) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                    strings[39]);
                }
            }
        }

        this.debug.out(5,
                       strings[35] + (aName == null ? strings[32] : namePart));

        AccessControlContext context = AccessController.getContext();
        KerberosTicket ticket = null;
        try {
            ticket = (KerberosTicket) AccessController.doPrivileged(
                new TicketByClientAction(this, context, namePart, tgsName));
        } catch (PrivilegedActionException pae) {
            if (strict) {
                // The wrapped exception is rethrown as the GSSException that the action raised.
                throw (GSSException) pae.getException();
            }
        }

        if (ticket != null) {
            try {
                cred = credentialsFromTicket(ticket);
            } catch (KrbException ke) {
                // Kerberos errors and other conversion errors get different messages, but both are
                // NO_CRED.
                if (strict) {
                    I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                    strings[38], new String[] { ke.toString()});
                }
            } catch (Exception e) {
                if (strict) {
                    I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                                    strings[37], new String[] { e.toString()});
                }
            }
        }

        if (cred == null && strict) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            strings[10],
                                            new String[] { namePart==null ? strings[30] : namePart.toString()});
        }

        if (cred != null)
            this.debug.out(5,
                           strings[36]);

        return cred;
    }

    /**
     * Copies every field of a KerberosTicket into internal Credentials, including the encoded
     * session key. A null ticket gives null rather than an exception.
     */
    private Credentials credentialsFromTicket(KerberosTicket ticket)
        throws KrbException, IOException {
        Credentials cred = null;

        if (ticket != null) {
            cred = new Credentials(ticket.getEncoded(),
                                   ticket.getClient().getName(),
                                   ticket.getServer().getName(),
                                   ticket.getSessionKey().getEncoded(),
                                   ticket.getSessionKeyType(),
                                   ticket.getFlags(),
                                   ticket.getAuthTime(),
                                   ticket.getStartTime(),
                                   ticket.getEndTime(),
                                   ticket.getRenewTill(),
                                   ticket.getClientAddresses());
        }

        return cred;
    }


    /**
     * Wraps credentials obtained elsewhere as an initiator with no requested limit, so the init
     * end time is the ticket's remaining seconds. Lifetimes are checked before the fields are set,
     * so null or expired input throws before credentials or name is assigned.
     */
    Krb5Credential(Credentials creds) throws GSSException {
            this.usage = GSSCredential.INITIATE_ONLY;
        this.startTime = (System.currentTimeMillis()/1000);
        applyCredentialLifetimes(GSSCredential.INITIATE_ONLY,
                                 0, 0, this.startTime, creds);
        this.credentials = creds;
        this.name = new Krb5NameElement(this.credentials.getClient());
        logCredentials();
    }

    /**
     * Builds a localized summary of the mechanism, name, usage, start time, both lifetimes and the
     * client and server principals, with a not-available text for each missing piece. Any
     * exception, including the UNAVAILABLE that the lifetime getters throw after dispose, is
     * traced and replaced by a fixed fallback text.
     */
    public String toString() {

        String result = null;
        PropertyResource res = null;
        try {
            res = PropertyResource.getGeneralInstance();
            String na = res.getString(strings[43]);

            String mech = getMechanism().toString();
            String namestr = null;
            if (this.name != null) {
                namestr = this.name.toString();
            }
            else
                namestr = na;

            String usagestr = usageDescription(this.usage);

            SimpleDateFormat dateFormat = new SimpleDateFormat();
            String startTime = null;
            if (this.startTime > 0)
                startTime = dateFormat.format(new Date(this.startTime*1000));
            else
                startTime = na;

            String never = res.getString(strings[44]);

            int intLifetime = -1;
            String initLifetime = null;
            String acceptLifetime = null;
            if (isInitiatorCredential()) {
                intLifetime = getInitLifetime();
                // The no-limit marker shows as never, positive seconds are formatted, and zero
                // uses a separate resource entry. For a role the credential lacks, the text stays
                // null and is replaced by not-available below.
                if(intLifetime == Integer.MAX_VALUE){
                    initLifetime = never;
                }else if (intLifetime > 0) {
                    initLifetime = res.getFormattedString(strings[47], new Integer[] { new Integer(intLifetime) });
                }
                else
                    initLifetime = res.getString(strings[48]);
            }
            if (initLifetime == null)
                initLifetime = na;

            if (isAcceptorCredential()) {
                intLifetime = getAcceptLifetime();
                if(intLifetime == Integer.MAX_VALUE){
                    acceptLifetime = never;
                }else if (intLifetime > 0) {
                    acceptLifetime = res.getFormattedString(strings[47], new Integer[] { new Integer(intLifetime) });
                }
                else
                    acceptLifetime = res.getString(strings[48]);
            }
            if (acceptLifetime == null)
                acceptLifetime = na;

            String clientPrincipal = null;
            String serverPrincipal = null;
            if (this.credentials != null) {
                PrincipalName tmp = this.credentials.getClient();
                if (tmp != null)
                    clientPrincipal = tmp.toString();

                tmp = this.credentials.getServer();
                if (tmp != null)
                    serverPrincipal = tmp.toString();
            }
            if (clientPrincipal == null)
                clientPrincipal = na;
            if (serverPrincipal == null)
                serverPrincipal = na;

            result = res.getFormattedString(strings[49], new String[] { mech,
                                                                       namestr,
                                                                       usagestr,
                                                                       startTime,
                                                                       initLifetime,
                                                                       acceptLifetime,
                                                                       clientPrincipal,
                                                                       serverPrincipal});
        } catch (Exception e) {
            this.debug.out(5, strings[46] + e.toString());
            result = strings[45];
        }

        return result;
    }

    /**
     * Maps a usage constant to its resource key and returns the localized text; an unknown usage
     * throws FAILURE before the lookup.
     */
    private static String usageDescription(int usage) throws GSSException {
        String usagestr = strings[40];

        switch (usage) {
        case GSSCredential.INITIATE_ONLY:
            usagestr = strings[40];
            break;
        case GSSCredential.ACCEPT_ONLY:
            usagestr = strings[42];
            break;
        case GSSCredential.INITIATE_AND_ACCEPT:
            usagestr = strings[41];
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[21], new Integer[] { new Integer(usage)});
        }

        return PropertyResource.getGeneralInstance().getString(usagestr);
    }

    /**
     * Traces the start time and the end time of each role the usage covers; nothing is built
     * unless debug level 5 is on.
     */
    private void logCredentials() {
        if (!this.debug.on(5))
            return;

        this.debug.out(5,
                       strings[5] + this.startTime + strings[6] + (new Date(this.startTime*1000)).toString());

        if (this.usage == GSSCredential.INITIATE_ONLY) {
            this.debug.out(5,
                           strings[3] + lifetimeToString(this.initEndTime));
        } else if (this.usage == GSSCredential.ACCEPT_ONLY) {
            this.debug.out(5,
                           strings[4] + lifetimeToString(this.acceptEndTime));
        } else if (this.usage == GSSCredential.INITIATE_AND_ACCEPT) {
            this.debug.out(5,
                           strings[3] + lifetimeToString(this.initEndTime));
            this.debug.out(5,
                           strings[4] + lifetimeToString(this.acceptEndTime));
        }
    }

    /**
     * Formats an end time for tracing: the no-limit marker gets its own word, and other values
     * print as seconds.
     */
    private String lifetimeToString(long lifetime) {
        if (lifetime == Integer.MAX_VALUE) {
            return strings[59];
        }
        return String.valueOf(lifetime) + strings[2];
    }


    /**
     * Obtains an initiator ticket through KerberosTicketAction, passing a caller that defaults to
     * CALLER_INITIATE and, for a Krb5NameElement, a TGS name built from its realm. Unlike the
     * other helpers it has no non-strict mode: action or conversion failures always throw FAILURE,
     * while a null ticket returns null.
     */
    private Credentials acquireInitiateCredentials(GSSNameSpi aName)
        throws GSSException {
        Credentials creds = null;
        String namePart = null;
        String tgsName = null;

        // Any other name type is searched with no name and no TGS name.
        if (aName != null && aName instanceof Krb5NameElement) {
            namePart = aName.toString();
            String realm = ((Krb5NameElement) aName).getRealm();
            tgsName = strings[34] + realm + "" + realm;
        }

        this.debug.out(5, strings[33] + (aName == null ? strings[32] : namePart));

        AccessControlContext acc = AccessController.getContext();
        KerberosTicket ticket = null;
        try {
            GSSCaller caller = (this.caller == GSSCaller.CALLER_UNKNOWN) ?
                GSSCaller.CALLER_INITIATE : this.caller;

            ticket = (KerberosTicket)AccessController.doPrivileged(
                new KerberosTicketAction(this, caller,
                                         namePart,
                                         tgsName, acc));

        } catch (PrivilegedActionException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            strings[31], new String[] { e.toString() });
        }

        if (ticket != null) {
            try {
                creds = credentialsFromTicket(ticket);
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                strings[31], new String[] { e.toString() });
            }
        }

        if (creds != null)
            this.debug.out(5,
                           strings[28]);

        return creds;
    }

    // Accessors for the privileged actions of this package.
    static GSSCaller getCaller(Krb5Credential credential) {
        // Returns the field's current value, which acquireCredentials may have changed to
        // CALLER_ACCEPT.
        return credential.caller;
    }

    /**
     * Shares this credential's logger, so actions trace at the same levels.
     */
    static Debug getDebug(Krb5Credential credential) {
        return credential.debug;
    }

}
