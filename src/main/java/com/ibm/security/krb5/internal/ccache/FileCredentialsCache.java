/*
 * Keeps a Kerberos credentials cache backed by a single file. The factory methods choose a path,
 * either an explicit one passed through resolvePath or one built by getDefaultCacheName. read then
 * parses the file's version, optional header tag, primary principal and credential entries into
 * memory. Callers query or change the in-memory list with the lookup methods and update, and only
 * save writes it back, replacing the whole file. write makes a new file holding just the principal
 * and then re-reads it, so creating and opening both end in read with the fields filled. destroy
 * clears the in-memory state and may also delete the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.Vector;

public class FileCredentialsCache extends CredentialsCache implements FileCacheConstants {

    /**
     * The principal the file belongs to. If it is set before read, read rejects a file naming a
     * different principal; otherwise read fills it from the file.
     */
    public PrincipalName primaryPrincipal;
    /**
     * Format number read from the file or chosen by write; save writes with it.
     */
    public int version;
    /**
     * Set only for version 0x0504 files and null for the others.
     */
    public CacheTag header;
    public Realm realm;

    /**
     * Entries in file order, with update appending new ones at the end. read replaces this list
     * and destroy sets it to null.
     */
    private Vector credentials;

    /**
     * Decoded once at class load. Entries are used by index as debug text, as the configuration
     * lookup arguments in write, and as the fixed prefixes tested in getDefaultCredentials,
     * destroy and getDefaultCacheName.
     */
    private static final String[] lookupStrings;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];

        for(int index = 0; index < encoded.length; ++index) {
            char[] chars = encoded[index].toCharArray();

            // each character is XORed with a key that repeats every five characters
            for(int position = 0; position < chars.length; ++position) {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 88;
                }

                chars[position] = (char)(chars[position] ^ key);
            }

            // Each decoded string is interned, so equal entries share one instance.
            decoded[index] = (new String(chars)).intern();
        }

        lookupStrings = decoded;
    }

    /**
     * Private, so instances come only from open, create and createDefault, each of which ends in
     * read.
     */
    private FileCredentialsCache() {
    }

    /**
     * Returns null when the path can't be resolved or the file is missing. It also returns null
     * when reading fails, after printing the exception to standard output. It never creates a
     * file.
     */
    public static FileCredentialsCache open(PrincipalName principal, String fileName) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            if(fileName == null) {
                cache.path = getDefaultCacheName();
                // Debug output is built only when cache debugging is on and is tagged with the
                // current thread's name; the same pattern recurs below.
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    (new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5])).out(Krb5Debug.CCACHE, lookupStrings[7] + cache.path);
                }
            } else {
                cache.path = resolvePath(fileName);
            }

            if(cache.path != null && (new File(cache.path)).exists()) {
                // Setting the principal before read makes read compare the file's principal
                // against it and throw on a mismatch, which this method turns into a null result.
                if(principal != null) {
                    cache.primaryPrincipal = principal;
                    cache.realm = principal.getRealm();
                }

                cache.read(cache.path);
                return cache;
            } else {
                return null;
            }
        } catch (IOException ioe) {
            System.out.println(ioe);
        } catch (KrbException ke) {
            System.out.println(ke);
        }

        return null;
    }

    public static FileCredentialsCache openDefault() {
        return open(null, null);
    }

    /**
     * Creates or overwrites the file with a header holding only the principal, so the new cache
     * starts with no credentials. Returns null when the parent directory does not exist or the
     * write fails.
     */
    public static FileCredentialsCache create(PrincipalName principal, String fileName) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cache.path = resolvePath(fileName);
            if(cache.path == null) {
                return null;
            } else {
                cache.write(principal, cache.path);
                return cache;
            }
        } catch (IOException ioe) {
            return null;
        } catch (KrbException ke) {
            return null;
        }
    }

    /**
     * Unlike create, the default name is used without resolvePath, so a missing directory shows up
     * only as a failed write and a null result.
     */
    static FileCredentialsCache createDefault(PrincipalName principal) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cache.path = getDefaultCacheName();
            cache.write(principal, cache.path);
            return cache;
        } catch (IOException ioe) {
            return null;
        } catch (KrbException ke) {
            return null;
        }
    }

    boolean fileExists(String fileName) {
        return (new File(fileName)).exists();
    }

    /**
     * principal must be non-null, since its realm is read first. The version comes from
     * configuration, and a missing, unparsable or out-of-range value falls back to the default.
     */
    synchronized void write(PrincipalName principal, String fileName) throws IOException, KrbException {
        this.primaryPrincipal = principal;
        this.realm = principal.getRealm();
        int configuredVersion = -1;

        Krb5Debug debug;
        try {
            String value = Config.getInstance().getDefault(lookupStrings[1], lookupStrings[0]);
            if(value != null) {
                configuredVersion = Integer.parseInt(value);
                // Only 1 to 4 are accepted; anything else is logged and discarded.
                if(configuredVersion < 1 || configuredVersion > 4) {
                    if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                        debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                        debug.out(Krb5Debug.CCACHE, lookupStrings[3] + configuredVersion);
                    }

                    configuredVersion = -1;
                }
            }
        } catch (Exception e) {
            configuredVersion = -1;
        }

        if(configuredVersion == -1) {
            if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                debug.out(Krb5Debug.CCACHE, lookupStrings[6]);
            }

            // file format version 0x0503
            this.version = KRB5_FCC_FVNO_3;
        } else {
            if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                debug.out(Krb5Debug.CCACHE, lookupStrings[4] + configuredVersion);
            }

            // file format version 0x0501 to 0x0504
            this.version = 1280 + configuredVersion;
        }

        CCacheOutputStream out = new CCacheOutputStream(new FileOutputStream(fileName), this.version);
        out.writePrincipal(this.primaryPrincipal);
        out.close();
        // Re-reading the fresh file sets the header, realm and an empty credential list from what
        // was just written, the same state open produces.
        this.read(fileName);
    }

    /**
     * Fields are overwritten in stream order: version, optional tag, principal, then credential
     * entries until no bytes remain.
     */
    synchronized void read(String fileName) throws IOException, KrbException {
        CCacheInputStream in = new CCacheInputStream(new FileInputStream(fileName));
        try {
            this.version = in.readVersion();
            if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                Krb5Debug debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                debug.out(Krb5Debug.CCACHE, lookupStrings[11] + Integer.toHexString(this.version));
            }

            // Any other version stops the read before the principal is parsed, with an IOException
            // that carries the version in hex.
            if(this.version != KRB5_FCC_FVNO_3 && this.version != KRB5_FCC_FVNO_4 && this.version != KRB5_FCC_FVNO_1 && this.version != KRB5_FCC_FVNO_2) {
                I18NException.throwIOException(lookupStrings[10], new String[]{lookupStrings[12] + Integer.toHexString(this.version)});
            }

            // only version 0x0504 carries header tags
            if(this.version == KRB5_FCC_FVNO_4) {
                this.header = in.readTag();
            } else {
                this.header = null;
            }

            PrincipalName filePrincipal = in.readPrincipal();
            if(this.primaryPrincipal != null) {
                if(!this.primaryPrincipal.match(filePrincipal)) {
                    I18NException.throwIOException(lookupStrings[9]);
                }
            } else {
                this.primaryPrincipal = filePrincipal;
            }

            this.realm = this.primaryPrincipal.getRealm();
            this.credentials = new Vector();

            // Null entries from readCredentials are dropped rather than stored.
            while(in.available() > 0) {
                Credentials entry = in.readCredentials();
                if(entry != null) {
                    this.credentials.addElement(entry);
                }
            }
        } finally {
            // The stream is closed even when validation throws.
            in.close();
        }
    }

    /**
     * Changes memory only; save must follow to persist the change. A stored entry matches when its
     * server name components and realm equal the new one's, ignoring case. For example, if a
     * stored ticket ends at 100, a new one ending at 120 replaces it and moves to the end of the
     * list. A new one ending at 90 is discarded and the old ticket is kept.
     */
    @Override
    public void update(Credentials newCredentials) {
        if(this.credentials.isEmpty()) {
            this.credentials.addElement(newCredentials);
        } else {
            boolean found = false;

            for(int index = 0; index < this.credentials.size(); ++index) {
                Credentials existing = (Credentials)this.credentials.elementAt(index);
                if(this.matchNames(newCredentials.serverName.getNameStrings(), existing.serverName.getNameStrings()) && newCredentials.serverName.getRealmString().equalsIgnoreCase(existing.serverName.getRealmString())) {
                    found = true;
                    if(newCredentials.endTime.getTime() >= existing.endTime.getTime()) {
                        if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                            Krb5Debug debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                            debug.out(Krb5Debug.CCACHE, lookupStrings[13]);
                        }

                        this.credentials.removeElementAt(index);
                        this.credentials.addElement(newCredentials);
                    }
                }
            }

            // No stored entry names this server, so the new one is appended.
            if(!found) {
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    Krb5Debug debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                    debug.out(Krb5Debug.CCACHE, lookupStrings[14]);
                }

                this.credentials.addElement(newCredentials);
            }

        }
    }

    @Override
    public PrincipalName getPrimaryPrincipal() {
        return this.primaryPrincipal;
    }

    /**
     * Truncates and rewrites the file using the current version. With an empty list, only the
     * principal is written.
     */
    @Override
    public synchronized void save() throws IOException, Asn1Exception {
        CCacheOutputStream out = new CCacheOutputStream(new FileOutputStream(path), this.version);
        out.writePrincipal(this.primaryPrincipal);
        Credentials[] list = this.getCredentialsList();
        if(list != null) {
            for(int index = 0; index < list.length; ++index) {
                out.writeCredentials(list[index]);
            }
        }

        out.close();
    }

    /**
     * Two empty arrays match, and arrays of different lengths never do.
     */
    boolean matchNames(String[] first, String[] second) {
        if(first.length != second.length) {
            return false;
        } else {
            for(int index = 0; index < first.length; ++index) {
                if(!first[index].equalsIgnoreCase(second[index])) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns null, not an empty array, when there are no entries, so callers check for null. The
     * array is a fresh copy of the list's references in list order.
     */
    @Override
    public Credentials[] getCredentialsList() {
        if(this.credentials.isEmpty()) {
            return null;
        } else {
            Credentials[] list = new Credentials[this.credentials.size()];

            for(int index = 0; index < this.credentials.size(); ++index) {
                list[index] = (Credentials)this.credentials.elementAt(index);
            }

            return list;
        }
    }

    /**
     * With null options this is the two-argument lookup. Otherwise it returns the first entry in
     * list order whose server name matches, whose realm string is exactly equal, and whose flags
     * match the options.
     */
    @Override
    public Credentials getCredentials(LoginOptions options, PrincipalName name, Realm serverRealm) {
        if(options == null) {
            return this.getCredentials(name, serverRealm);
        } else {
            Credentials[] list = this.getCredentialsList();
            if(list == null) {
                return null;
            } else {
                for(int index = 0; index < list.length; ++index) {
                    if(name.match(list[index].serverName) && serverRealm.toString().equals(list[index].serverRealm.toString()) && list[index].flags.match(options)) {
                        return list[index];
                    }
                }

                return null;
            }
        }
    }

    /**
     * The realm comparison here is case-sensitive, unlike the matching in update. The first match
     * in list order wins.
     */
    @Override
    public Credentials getCredentials(PrincipalName name, Realm serverRealm) {
        Credentials[] list = this.getCredentialsList();
        if(list == null) {
            return null;
        } else {
            for(int index = 0; index < list.length; ++index) {
                if(name.match(list[index].serverName) && serverRealm.toString().equals(list[index].serverRealm.toString())) {
                    return list[index];
                }
            }

            return null;
        }
    }

    /**
     * Scans from the end, so the most recently appended qualifying entry wins. An entry qualifies
     * when its server name starts with a fixed prefix and its second name component equals its
     * server realm.
     */
    @Override
    public Credentials getDefaultCredentials() {
        Credentials[] list = this.getCredentialsList();
        if(list == null) {
            return null;
        } else {
            for(int index = list.length - 1; index >= 0; --index) {
                if(list[index].serverName.toString().startsWith(lookupStrings[8]) && list[index].serverName.getNameStrings()[1].equals(list[index].serverRealm.toString())) {
                    return list[index];
                }
            }

            return null;
        }
    }

    /**
     * Clears the in-memory state first. The file is removed only when the privileged property
     * lookup returns a value starting with a fixed prefix, and a failed delete is not reported.
     */
    @Override
    public void destroy() {
        this.credentials = null;
        this.primaryPrincipal = null;
        this.realm = null;
        String deleteSetting = (String)AccessController.doPrivileged(new CacheDeletePropertyAction(this));
        if(deleteSetting != null && deleteSetting.startsWith(lookupStrings[17])) {
            File file = new File(path);
            if(file.exists()) {
                file.delete();
                if(Krb5Debug.on(Krb5Debug.CCACHE)) {
                    Krb5Debug debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
                    debug.out(Krb5Debug.CCACHE, lookupStrings[18] + path);
                }
            }

        }
    }

    /**
     * A name from the property action wins if resolvePath accepts it. Otherwise the name is the
     * configured or default directory, a separator, a fixed prefix and an optional suffix; for
     * example, directory /tmp with suffix _5 gives /tmp, the separator, the prefix, then _5. The
     * built name is not checked for existence.
     */
    public static String getDefaultCacheName() {
        String prefix = lookupStrings[16];
        String name = (String)AccessController.doPrivileged(new CacheNamePropertyAction());
        if(name != null) {
            name = resolvePath(name);
        }

        if(name == null) {
            String suffix = (String)AccessController.doPrivileged(new CacheFileSuffixAction());
            String directory = (String)AccessController.doPrivileged(new CacheDirectoryAction());
            if(directory == null) {
                directory = (String)AccessController.doPrivileged(new DefaultDirectoryAction());
            }

            if(suffix != null) {
                name = directory + File.separator + prefix + "" + suffix;
            } else {
                name = directory + File.separator + prefix;
            }
        }

        if(Krb5Debug.on(Krb5Debug.CCACHE)) {
            Krb5Debug debug = new Krb5Debug(lookupStrings[2] + Thread.currentThread().getName() + lookupStrings[5]);
            debug.out(Krb5Debug.CCACHE, lookupStrings[15] + name);
        }

        return name;
    }

    // canonical path, or null if neither the file nor its parent directory exists
    static String resolvePath(String fileName) {
        if(fileName == null) {
            return null;
        } else {
            try {
                fileName = (new File(fileName)).getCanonicalPath();
                // For example, /tmp/cc where /tmp exists but cc does not is kept, so create can
                // make the file, while /none/cc with no /none directory becomes null.
                if(!(new File(fileName)).exists() && !(new File((new File(fileName)).getParent())).isDirectory()) {
                    fileName = null;
                }
            } catch (IOException ioe) {
                // A failure to canonicalize the path also yields null.
                fileName = null;
            }

            return fileName;
        }
    }
}
