/*
 * Runs a service-credential lookup for a name and caller context as a PrivilegedExceptionAction,
 * carrying the owning credential so its caller type can be read when the action runs.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

class ServiceCredsAction implements PrivilegedExceptionAction<ServiceCreds> {
    final String serviceName;
    final AccessControlContext callerContext;
	final Krb5Credential owner;
	
	ServiceCredsAction(final Krb5Credential owner, final String serviceName, final AccessControlContext callerContext) {
		this.owner = owner;
	    this.serviceName = serviceName;
	    this.callerContext = callerContext;
	}

	@Override
    public ServiceCreds run() throws Exception {
		// An owner whose caller is CALLER_UNKNOWN is looked up as CALLER_ACCEPT, and any other
		// caller is passed through unchanged.
		return Krb5Util.getServiceCreds(Krb5Credential.getCaller(this.owner) == GSSCaller.CALLER_UNKNOWN ? GSSCaller.CALLER_ACCEPT : Krb5Credential.getCaller(this.owner), this.serviceName, this.callerContext);
	}
}
