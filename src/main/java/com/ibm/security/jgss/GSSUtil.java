/*
 * Static helpers built on GSSManagerImpl constants and system settings: a mechanism check, the
 * SPNEGO framing switch, the Subject-credentials switch, and a JAAS login for an initiator or an
 * acceptor. The private constructor keeps the class from being instantiated.
 */
package com.ibm.security.jgss;

import java.security.AccessController;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.Oid;

import sun.security.action.GetBooleanAction;

/**
 * Static helpers of the GSS framework.
 */
public class GSSUtil {

    public static final Oid GSS_KRB5_MECH_OID = GSSManagerImpl.MECH_TYPE_KRB5;

    private GSSUtil() {
    }

    static boolean isSpNegoMech(Oid mech) {
        // A null mech throws NullPointerException.
        return mech.equals(GSSManagerImpl.MECH_TYPE_SPNEGO);
    }

    /**
     * Returns true when every SPNEGO token carries the RFC 2743 framing
     * (RFC 2478); otherwise only the first token does (RFC 4178).
     */
    static boolean is2478Behavior() {
        // GetBooleanAction reports true only when the property equals "true", ignoring case; an
        // unset property means the RFC 4178 behaviour.
        return ((Boolean) AccessController.doPrivileged(
                new GetBooleanAction("com.ibm.security.jgss.spnego.rfc2478"))).booleanValue();
    }

    public static boolean useSubjectCredsOnly() {
        return GSSManagerImpl.useSubjectCredsOnly();
    }

    /**
     * Logs in through the JAAS configuration entry for the caller's role
     * and returns the Subject holding the mechanism's credentials.
     */
    public static Subject login(GSSCaller caller, Oid mech) throws LoginException {
        // The caller is compared by identity, so only CALLER_ACCEPT selects the accept entry.
        // Every other caller, CALLER_UNKNOWN and HttpCaller instances included, logs in with the
        // initiate entry.
        LoginContext lc = new LoginContext(caller == GSSCaller.CALLER_ACCEPT
                ? "com.ibm.security.jgss.accept" : "com.ibm.security.jgss.initiate");
        lc.login();
        return lc.getSubject();
    }
}
