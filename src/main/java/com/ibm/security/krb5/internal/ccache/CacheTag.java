/*
 * Holds the header length that readTag reads and then skips.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 cache: the length of its tags.
 */
public class CacheTag {
    int length;

    CacheTag(int length) {
        this.length = length;
    }
}
