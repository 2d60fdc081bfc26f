/*
 * Acquires initial Kerberos credentials from the command line. The constructor parses options,
 * obtains a ticket from the KDC with either a password or a keytab, writes the result into a
 * credentials cache file and narrows that file's permissions. KinitOptions supplies the settings,
 * KrbAsReqBuilder performs the exchange and yields the credentials, and CredentialsCache stores
 * them. All the work runs inside the constructor; main turns any exception into a message on
 * standard error and exit status 1, and success ends by recording the cache path in a system
 * property.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.Credentials;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.util.Password;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class Kinit {
  /**
   * Parsed command-line options, cleared at the end of the constructor once they are no longer
   * needed.
   */
  private KinitOptions settings;
  /**
   * Debug channel shared by all instances; it is created once the string table is filled, because
   * its prefix comes from that table.
   */
  private static Krb5Debug debug;
  private static final String[] strings;

  // Decodes the string table and sets up the debug channel
  static {
    String[] decoded = new String[16];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    int state = -1;

    while (true) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 4;
            break;
          case 1:
            key = 83;
            break;
          case 2:
            key = 122;
            break;
          case 3:
            key = 59;
            break;
          default:
            key = 116;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      String value = new String(chars).intern();

      // Fills the sixteen slots in order, index 0 on the first pass through index 15 on the last,
      // and the last pass then builds the debug channel from slots 15 and 14 around the loading
      // thread's name.
      switch (state) {
        case 0:
          target[index] = value;
          target = decoded;
          index = 2;
          encoded = "";
          state = 1;
          continue;
        case 1:
          target[index] = value;
          target = decoded;
          index = 3;
          encoded = "";
          state = 2;
          continue;
        case 2:
          target[index] = value;
          target = decoded;
          index = 4;
          encoded = "";
          state = 3;
          continue;
        case 3:
          target[index] = value;
          target = decoded;
          index = 5;
          encoded = "";
          state = 4;
          continue;
        case 4:
          target[index] = value;
          target = decoded;
          index = 6;
          encoded = "";
          state = 5;
          continue;
        case 5:
          target[index] = value;
          target = decoded;
          index = 7;
          encoded = "";
          state = 6;
          continue;
        case 6:
          target[index] = value;
          target = decoded;
          index = 8;
          encoded = "";
          state = 7;
          continue;
        case 7:
          target[index] = value;
          target = decoded;
          index = 9;
          encoded = "";
          state = 8;
          continue;
        case 8:
          target[index] = value;
          target = decoded;
          index = 10;
          encoded = "";
          state = 9;
          continue;
        case 9:
          target[index] = value;
          target = decoded;
          index = 11;
          encoded = "";
          state = 10;
          continue;
        case 10:
          target[index] = value;
          target = decoded;
          index = 12;
          encoded = "";
          state = 11;
          continue;
        case 11:
          target[index] = value;
          target = decoded;
          index = 13;
          encoded = "";
          state = 12;
          continue;
        case 12:
          target[index] = value;
          target = decoded;
          index = 14;
          encoded = "";
          state = 13;
          continue;
        case 13:
          target[index] = value;
          target = decoded;
          index = 15;
          encoded = "";
          state = 14;
          continue;
        case 14:
          target[index] = value;
          strings = decoded;
          debug = new Krb5Debug(strings[15] + Thread.currentThread().getName() + strings[14]);
          break;
        default:
          target[index] = value;
          target = decoded;
          index = 1;
          encoded = "";
          state = 0;
          continue;
      }
      break;
    }
  }

  public static void main(String[] args) {
    try {
      new Kinit(args);
    } catch (Exception e) {
      System.err.println(e.toString());
      System.out.flush();
      System.exit(1);
    }

  }

  public Kinit(String[] args) throws IOException, RealmException, KrbException {
    Config config;
    try {
      // A configuration failure is wrapped in KrbException so callers see a single exception type.
      config = Config.getInstance();
    } catch (Exception e) {
      throw new KrbException(e.toString(), true);
    }

    if (args == null || args.length == 0) {
      this.settings = new KinitOptions();
    } else {
      this.settings = new KinitOptions(args);
    }

    String principalText = null;
    PrincipalName principal = this.settings.getPrincipal();
    if (principal != null) {
      principalText = principal.toString();
    }

    debug.out(Krb5Debug.TOOL, strings[8] + principal);
    String password = this.settings.password;
    KrbAsReqBuilder builder;
    if (!this.settings.useKeyTab()) {
      // Both the password path and the keytab path need an explicit principal, and both fail with
      // the same message without one.
      if (principalText == null) {
        throw new KrbException(strings[9], null);
      }

      // A null or empty password triggers an interactive prompt naming the principal; end of input
      // on standard input aborts with EOFException instead of going on with no password.
      if (password == null || password.equals("")) {
        PropertyResource resource = PropertyResource.getGeneralInstance();
        System.out.println(resource.getFormattedString(strings[12], new String[]{principalText}));
        System.out.flush();
        char[] typed;
        if ((typed = Password.readPassword(System.in)) != null) {
          password = new String(typed);
        } else {
          throw new EOFException();
        }
      }

      builder = new KrbAsReqBuilder(principal, password.toCharArray());
    } else {
      debug.out(Krb5Debug.TOOL, strings[6]);
      if (principalText == null) {
        throw new KrbException(strings[9], null);
      }

      String keyTabPath;
      if ((keyTabPath = this.settings.keyTabPath()) != null) {
        debug.out(Krb5Debug.TOOL, strings[4] + keyTabPath);
      }

      // Without a keytab path the default keytab's file name is looked up; with one, that path is
      // opened directly.
      String defaultTabName = keyTabPath == null ? KeyTab.getInstance().tabName() : null;
      builder = new KrbAsReqBuilder(principal, keyTabPath == null ? javax.security.auth.kerberos.KeyTab.getInstance(new File(defaultTabName)) : javax.security.auth.kerberos.KeyTab.getInstance(new File(keyTabPath)));
    }

    KDCOptions options = new KDCOptions();
    // Each flag is tri-state, so the KDC option at the given position is forced on or off only
    // when the user asked for it; otherwise the KDCOptions default stays.
    setOption(1, this.settings.forwardable, options);
    setOption(3, this.settings.proxiable, options);
    setOption(8, this.settings.renewable, options);
    builder.setOptions(options);
    String realm;
    // An explicit realm wins; otherwise the configured default realm is used, and it also names
    // the service principal requested below.
    if ((realm = this.settings.getRealm()) == null) {
      realm = config.getDefaultRealm();
    }

    debug.out(Krb5Debug.TOOL, strings[3] + realm);
    // The requested service is a service-instance name built from a fixed prefix and the realm,
    // and its realm is also set explicitly.
    PrincipalName target = new PrincipalName(strings[2] + realm, PrincipalName.KRB_NT_SRV_INST);
    target.setRealm(realm);
    builder.setTarget(target);
    if (this.settings.useLocalAddresses()) {
      builder.setAddresses(HostAddresses.getLocalAddresses());
    }

    debug.out(Krb5Debug.TOOL, strings[7]);
    builder.action();
    Credentials credentials = builder.getCCreds();
    // The builder is destroyed right after the credentials are taken from it, so it must not be
    // used afterwards.
    builder.destroy();
    File cacheFile = new File(this.settings.ccachePath);
    // An existing cache is located by canonical path, but a new one is created with the path as
    // given.
    CredentialsCache cache = CredentialsCache.find(principal, cacheFile.getCanonicalPath());
    if (cache == null) {
      cache = CredentialsCache.create(principal, this.settings.ccachePath);
    }

    // The credentials are added in memory first and reach the file only on save, which has to
    // happen before the permissions are narrowed.
    cache.update(credentials);
    cache.save();
    if (cacheFile != null) {
      debug.out(Krb5Debug.TOOL, strings[5]);
      restrictFilePermissions(cacheFile);
    }

    // The success messages appear only when no password was supplied in the options, which
    // includes the case where one was typed at the prompt.
    if (this.settings.password == null) {
      PropertyResource resource = PropertyResource.getGeneralInstance();
      System.out.println(resource.getString(strings[13]));
      System.out.println(resource.getFormattedString(strings[11], new String[]{this.settings.ccachePath}));
    }

    debug.out(Krb5Debug.TOOL, strings[10]);
    // Publishes the cache path as a JVM-wide system property, and only after every earlier step
    // has succeeded.
    System.setProperty(strings[1], this.settings.ccachePath);
    this.settings = null;
  }

  // 1 turns the option on, -1 turns it off, anything else leaves it unchanged
  private static void setOption(int option, int value, KDCOptions options) {
    // For example, forwardable given as 1 sets position 1 true, -1 sets it false, and 0 leaves it
    // unchanged.
    switch (value) {
      case -1:
        options.set(option, false);
        break;
      case 1:
        options.set(option, true);
        break;
      default:
        break;
    }

  }

  // limits the cache file to owner read and write
  private static void restrictFilePermissions(File file) throws KrbException {
    Set<PosixFilePermission> permissions = new HashSet<>();
    permissions.add(PosixFilePermission.OWNER_READ);
    permissions.add(PosixFilePermission.OWNER_WRITE);

    try {
      // This works only on file systems with POSIX attributes; elsewhere it throws
      // UnsupportedOperationException and the fallback below runs.
      Files.setPosixFilePermissions(file.toPath(), permissions);
    } catch (Exception e) {
      debug.out(Krb5Debug.TOOL, strings[0]);

      try {
        // The fallback first removes read, write and execute for everyone, then grants read and
        // write back to the owner only, reaching the same owner-only result through java.io.File.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
      } catch (Exception e1) {
        // Only an exception from the fallback itself fails the run; the POSIX failure is just
        // logged.
        throw new KrbException(e1.toString(), true);
      }
    }

  }

}
