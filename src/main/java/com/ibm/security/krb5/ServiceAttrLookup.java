/*
 * As a PrivilegedExceptionAction, fetches the attributes named by
 * KrbServiceLocator.getPlainAttrNames() for the name through the context, which run casts to
 * DirContext.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.naming.Context;
import javax.naming.directory.DirContext;

/**
 * Looks up the plain DNS attributes of a name.
 */
class ServiceAttrLookup implements PrivilegedExceptionAction {

	private final Context ctx;
	private final String name;

	ServiceAttrLookup(Context ctx, String name) {
		this.ctx = ctx;
		this.name = name;
	}

	public Object run() throws Exception {
		return ((DirContext) ctx).getAttributes(name, KrbServiceLocator.getPlainAttrNames());
	}
}
