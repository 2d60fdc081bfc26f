/*
 * Static helpers that look up a message in PropertyResource's exception resource and throw the
 * matching exception type with it. Each pair of overloads differs only in whether arguments are
 * formatted into the message. The methods are declared void, so a caller whose code must end at
 * the call still needs its own throw or return to satisfy the compiler.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception resource. Every method always throws.
 */
public final class I18NException {

	private I18NException() {
	}

	private static String message(String key, Object[] args) {
		PropertyResource resource = PropertyResource.getExceptionInstance();
		// A null args means a plain lookup; any array, even an empty one, goes through
		// getFormattedString.
		return args == null ? resource.getString(key) : resource.getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		// The cast sends null to the Object[] overload, which gives an unformatted lookup.
		throwGSSException(major, minor, key, (Object[]) null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
		// The message is already resolved, so passing literal true stops it being looked up again
		// as a key.
		throwGSSException(major, minor, message(key, args), true);
	}

	public static void throwGSSException(int major, int minor, String message, boolean literal) throws GSSException {
		// With literal false, the message text is used as a key and looked up unformatted.
		throw new GSSException(major, minor, literal ? message : message(message, null));
	}

	public static void throwException(String key) throws Exception {
		throw new Exception(message(key, null));
	}

	public static void throwException(String key, Object[] args) throws Exception {
		throw new Exception(message(key, args));
	}

	public static void throwIOException(String key) throws java.io.IOException {
		throw new java.io.IOException(message(key, null));
	}

	public static void throwIOException(String key, Object[] args) throws java.io.IOException {
		throw new java.io.IOException(message(key, args));
	}

	public static void throwLoginException(String key) throws LoginException {
		throw new LoginException(message(key, null));
	}

	public static void throwLoginException(String key, Object[] args) throws LoginException {
		throw new LoginException(message(key, args));
	}

	public static void throwFailedLoginException(String key) throws FailedLoginException {
		throw new FailedLoginException(message(key, null));
	}

	public static void throwFailedLoginException(String key, Object[] args) throws FailedLoginException {
		throw new FailedLoginException(message(key, args));
	}

	public static void throwIllegalArgumentException(String key) {
		throw new IllegalArgumentException(message(key, null));
	}

	public static void throwIllegalArgumentException(String key, Object[] args) {
		throw new IllegalArgumentException(message(key, args));
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(message(key, null));
	}

	public static void throwSecurityException(String key) {
		throw new SecurityException(message(key, null));
	}
}
