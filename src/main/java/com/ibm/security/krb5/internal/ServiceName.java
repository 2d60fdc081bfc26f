/*
 * Builds a principal name of type KRB_NT_SRV_INST in one of two ways. Either PrincipalName parses
 * one string, or a service and an instance become two components and the realm is set afterwards.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

/**
 * The name of a service instance (name type KRB_NT_SRV_INST).
 */
public class ServiceName extends PrincipalName {

    public ServiceName(String name) throws RealmException {
        super(name, KRB_NT_SRV_INST);
    }

    /**
     * service/instance@realm, e.g. the ticket-granting service of a realm.
     */
    public ServiceName(String service, String instance, String realm) throws RealmException {
        super(new String[] { service, instance }, KRB_NT_SRV_INST);
        setRealm(realm);
    }
}
