/*
 * A privileged action returning the raw debug property string, or null when it is not set.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the GSS-API debug switches from the system properties.
 */
class DebugPropertyAction implements PrivilegedAction {

	DebugPropertyAction() {
	}

	public Object run() {
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
