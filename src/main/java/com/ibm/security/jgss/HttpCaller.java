package com.ibm.security.jgss;

/**
 * A caller acting for an HTTP client.
 */
public class HttpCaller extends GSSCaller {
}
