/*
 * Returns the com.ibm.security.krb5.nativeCache system property as a PrivilegedAction, or an empty
 * string when it is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the switch that selects the OS-native credentials cache.
 */
class NativeCheckAction implements PrivilegedAction {

	NativeCheckAction() {
	}

	public Object run() {
		return System.getProperty("com.ibm.security.krb5.nativeCache", "");
	}
}
