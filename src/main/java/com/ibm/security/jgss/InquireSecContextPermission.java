/*
 * Carries only a name; no action list is taken.
 */
package com.ibm.security.jgss;

import java.security.BasicPermission;

/**
 * Permission to call ExtendedGSSContext.inquireSecContext for the
 * InquireType it is named after.
 */
public final class InquireSecContextPermission extends BasicPermission {

    public InquireSecContextPermission(String name) {
        super(name);
    }
}
