/*
 * run returns the debug property's value as an Object, or null when it is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug switches from the system properties.
 */
class GetDebugConfigAction implements PrivilegedAction {

	GetDebugConfigAction() {
	}

	public Object run() {
		return System.getProperty("com.ibm.security.krb5.debug");
	}
}
