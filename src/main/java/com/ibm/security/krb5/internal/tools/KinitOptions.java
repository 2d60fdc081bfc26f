/*
 * Parses kinit command-line arguments into ticket flags, the client principal, an optional
 * password, keytab use and the credentials cache path. Options are read left to right, so a later
 * -f or -F overrides an earlier one. The first non-option argument is the principal and the second
 * is the password. A cache path not set by -c falls back to the default cache name.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

/**
 * The kinit command line, after MIT kinit:
 * kinit [-f | -F] [-p | -P] [-r renewable_life] [-a | -A] [-k [-t keytab_file]] [-c cachename] [principal [password]]
 */
class KinitOptions {
  // 1 sets the option, -1 clears it, 0 leaves it to the KDC
  public int forwardable = 0;
  public int proxiable = 0;
  public int renewable = 0;
  public String password = null;
  public String ccachePath;
  private PrincipalName principal = null;
  private boolean useKeyTab = false;
  private String keyTabPath = null;
  private boolean useLocalAddresses = false;

  public KinitOptions() {
    this.ccachePath = FileCredentialsCache.getDefaultCacheName();
  }

  public KinitOptions(String[] args) throws RealmException {
    // Options that take a value advance i inside the loop, so that value is never read again as an
    // argument.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.equals("-f")) {
        this.forwardable = 1;
      } else if (arg.equals("-F")) {
        this.forwardable = -1;
      } else if (arg.equals("-p")) {
        this.proxiable = 1;
      } else if (arg.equals("-P")) {
        this.proxiable = -1;
      } else if (arg.equals("-r")) {
        // the renewable life is left to the KDC
        value(args, ++i);
        this.renewable = 1;
      } else if (arg.equals("-a")) {
        this.useLocalAddresses = true;
      } else if (arg.equals("-A")) {
        this.useLocalAddresses = false;
      } else if (arg.equals("-k")) {
        this.useKeyTab = true;
      } else if (arg.equals("-t")) {
        // as in MIT kinit, a keytab file implies -k
        this.keyTabPath = value(args, ++i);
        this.useKeyTab = true;
      } else if (arg.equals("-c")) {
        this.ccachePath = value(args, ++i);
      } else if (arg.startsWith("-")) {
        throw new IllegalArgumentException(arg);
      } else if (this.principal == null) {
        // The principal is parsed at once, so a malformed name fails here with RealmException.
        this.principal = new PrincipalName(arg, PrincipalName.KRB_NT_PRINCIPAL);
      } else if (this.password == null) {
        this.password = arg;
      } else {
        throw new IllegalArgumentException(arg);
      }
    }

    // ccachePath has no initializer, so without -c it is still null at this point.
    if (this.ccachePath == null) {
      this.ccachePath = FileCredentialsCache.getDefaultCacheName();
    }
  }

  /**
   * Returns args[i]. When the option is the last argument there is no value, and the exception
   * names the option itself, args[i - 1].
   */
  private static String value(String[] args, int i) {
    if (i >= args.length) {
      throw new IllegalArgumentException(args[i - 1]);
    }
    return args[i];
  }

  public PrincipalName getPrincipal() {
    return this.principal;
  }

  // the principal's realm, else the default realm; null leaves it to the configuration
  public String getRealm() {
    return this.principal == null ? null : this.principal.getRealmString();
  }

  public boolean useKeyTab() {
    return this.useKeyTab;
  }

  // null means the default keytab
  public String keyTabPath() {
    return this.keyTabPath;
  }

  public boolean useLocalAddresses() {
    return this.useLocalAddresses;
  }
}
