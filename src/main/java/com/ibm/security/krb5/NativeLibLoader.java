/*
 * As a PrivilegedExceptionAction, loads the krb5native library, turning a link failure into a
 * plain Exception with the error's text.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * Loads the OS-native credentials library behind Credentials' native methods.
 */
class NativeLibLoader implements PrivilegedExceptionAction {

	NativeLibLoader() {
	}

	public Object run() throws Exception {
		try {
			System.loadLibrary("krb5native");
		} catch (UnsatisfiedLinkError e) {
			throw new Exception(e.toString());
		}
		return null;
	}
}
