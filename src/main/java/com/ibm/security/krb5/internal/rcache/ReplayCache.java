/*
 * Maps each principal name to its PrincipalEntries list, adds replay entries through that list and
 * answers whether an exact entry is already held. The static initializer also fixes the replay
 * window, in seconds, that PrincipalEntries uses for pruning, taking it from the Kerberos
 * configuration with a 300 second fallback. Methods lock the table, and each list also locks
 * itself while adding.
 */
package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Config;

import java.util.Hashtable;

public class ReplayCache extends Hashtable {
  private static final long serialVersionUID = -1887778839339440655L;
  /**
   * Window length in seconds, always positive after class loading; it has package access so
   * PrincipalEntries can compute its cutoff.
   */
  static long windowTime;
  private static final String[] strings;

  // Decodes the string table, then reads the replay window (in seconds) from the configuration
  static {
    String[] decoded = new String[5];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    int state = -1;

    // Each pass fills the next slot in order, 0 through 4, and the pass that fills slot 4 also
    // reads the window.
    while (true) {
      String value = decodeString(encodeChars(encoded));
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
        case 3: {
          target[index] = value;
          strings = decoded;

          long configured = 0L;

          try {
            Config config = Config.getInstance();
            String name = decodeString(encodeChars(""));
            String section = decodeString(encodeChars(""));
            // A positive configured value wins; Integer.MIN_VALUE means unset and becomes 300, and
            // a thrown exception leaves 0, which also becomes 300. For example, 120 gives 120,
            // while -5 or 0 gives 300.
            if ((configured = config.getDefaultIntValue(name, section)) == Integer.MIN_VALUE) {
              configured = 300L;
            }
          } catch (Exception e) {
            // falls back to the default window below
          }

          windowTime = configured <= 0L ? 300L : configured;
          break;
        }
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

  public synchronized void addEntry(String principal, ReplayEntry entry) {
    PrincipalEntries entries;
    // A new principal gets a fresh list that is filled before it is stored in the table.
    if ((entries = (PrincipalEntries) super.get(principal)) == null) {
      if (Krb5Debug.on(Krb5Debug.RCACHE)) {
        Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[3]);
        debug.out(Krb5Debug.RCACHE, strings[1] + principal + strings[4]);
      }

      entries = new PrincipalEntries(principal, this);
      entries.addEntry(entry);
      super.put(principal, entries);
    } else {
      entries.addEntry(entry);
      if (Krb5Debug.on(Krb5Debug.RCACHE)) {
        Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[3]);
        debug.out(Krb5Debug.RCACHE, strings[0]);
      }
    }

  }

  public synchronized Object findEntry(ReplayEntry entry, String principal) {
    PrincipalEntries entries = (PrincipalEntries) super.get(principal);
    // Membership uses the list's contains, so it depends on ReplayEntry equality; the caller gets
    // back its own argument, or null when the principal has no list or the entry is absent. No
    // pruning happens here.
    return entries != null && entries.contains(entry) ? entry : null;
  }

  private static char[] encodeChars(String text) {
    char[] chars = text.toCharArray();
    // a single character is masked with its own key
    if (chars.length == 1) {
      chars[0] ^= 0x63;
    }
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 26;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 28;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 99;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
