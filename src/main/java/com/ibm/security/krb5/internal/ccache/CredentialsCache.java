/*
 * Gives one place to open, create and use credentials caches. Every static factory hands off to
 * FileCredentialsCache, so each cache is a file named by path. Subclasses read and change the
 * entries through update and the getCredentials methods, and write them to the file with save.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A credentials cache; the caches are MIT cache files.
 */
public abstract class CredentialsCache {

    // the cache file this cache was opened from or created in
    String path;

    public static CredentialsCache getInstance() {
        return FileCredentialsCache.openDefault();
    }

    public static CredentialsCache getInstance(PrincipalName principal) {
        return FileCredentialsCache.open(principal, null);
    }

    public static CredentialsCache getInstance(PrincipalName principal, String cache) {
        return FileCredentialsCache.open(principal, cache);
    }

    // reads the cache from a copy of the stream in a temporary file
    public static CredentialsCache getInstance(PrincipalName principal, InputStream stream) throws IOException {
        // The stream is copied to a temporary file because opening works on a path. The file is
        // deleted in finally whether or not open succeeds, so open must have read everything it
        // needs before it returns.
        File file = File.createTempFile("ccache", null);
        try {
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return FileCredentialsCache.open(principal, file.getPath());
        } finally {
            file.delete();
        }
    }

    /**
     * Same call as getInstance(principal, cache).
     */
    public static CredentialsCache find(PrincipalName principal, String cache) {
        return FileCredentialsCache.open(principal, cache);
    }

    /**
     * Unlike find, this goes to FileCredentialsCache.create for a new cache at the given path.
     */
    public static CredentialsCache create(PrincipalName principal, String cache) {
        return FileCredentialsCache.create(principal, cache);
    }

    public abstract PrincipalName getPrimaryPrincipal();

    public abstract void update(Credentials credentials);

    public abstract void save() throws IOException, Asn1Exception;

    public abstract Credentials[] getCredentialsList();

    public abstract Credentials getCredentials(LoginOptions options, PrincipalName service, Realm serviceRealm);

    public abstract Credentials getCredentials(PrincipalName service, Realm serviceRealm);

    public abstract Credentials getDefaultCredentials();

    public abstract void destroy();
}
