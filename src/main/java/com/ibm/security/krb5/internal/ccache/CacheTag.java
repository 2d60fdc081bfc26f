package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 cache: its length and the KDC time offset (tag 1).
 */
public class CacheTag {
    int length;
    int timeSec;
    int timeUsec;

    CacheTag(int length) {
        this.length = length;
    }
}
