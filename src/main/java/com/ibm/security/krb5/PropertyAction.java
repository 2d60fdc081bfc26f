/*
 * Returns the system property named at construction, or null when unset, as a PrivilegedAction.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads a system property.
 */
class PropertyAction implements PrivilegedAction<String> {

	private String name;

	PropertyAction(String name) {
		this.name = name;
	}

	public String run() {
		return System.getProperty(name);
	}
}
