/*
 * Keeps one principal's replay entries in a linked list ordered newest first, by timestamp and
 * then by usec, and prunes entries older than the replay window each time one is added. The owning
 * ReplayCache creates one list per principal and calls addEntry on it. When pruning empties the
 * list, the list removes its principal's key from that table. The window length is
 * ReplayCache.windowTime, which is read once when that class loads.
 */
package com.ibm.security.krb5.internal.rcache;

import com.ibm.security.krb5.Krb5Debug;

import java.util.LinkedList;
import java.util.ListIterator;

public class PrincipalEntries extends LinkedList {
  private static final long serialVersionUID = -628111782303855366L;
  private String principal;
  /**
   * Owning table, used only to drop this principal's key once the list is empty.
   */
  private ReplayCache table;
  private static final String[] strings;

  // Decodes the string table
  static {
    String[] decoded = new String[3];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    int state = -1;

    // Each pass masks the current text position by position with a five-key cycle, and the state
    // picks the slot: the first pass fills index 0, the next fills index 1, and the third fills
    // index 2 and publishes the array.
    while (true) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 105;
            break;
          case 1:
            key = 81;
            break;
          case 2:
            key = 38;
            break;
          case 3:
            key = 112;
            break;
          default:
            key = 35;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      String value = new String(chars).intern();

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
          strings = decoded;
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

  public PrincipalEntries(String principal, ReplayCache table) {
    this.principal = principal;
    this.table = table;
  }

  public synchronized void addEntry(ReplayEntry entry) {
    // entries are kept ordered newest first
    insert: {
      if (this.size() == 0) {
        this.addFirst(entry);
      } else {
        ReplayEntry first = (ReplayEntry) this.getFirst();
        if (first.timestamp < entry.timestamp) {
          this.addFirst(entry);
        } else if (first.timestamp != entry.timestamp || first.usec > entry.usec) {
          ListIterator iterator = this.listIterator(1);
          ReplayEntry current;
          do {
            if (!iterator.hasNext()) {
              this.addLast(entry);
              break insert;
            }
            current = (ReplayEntry) iterator.next();
            if (current.timestamp < entry.timestamp) {
              this.add(this.indexOf(current), entry);
              break insert;
            }
          } while (current.timestamp != entry.timestamp || current.usec >= entry.usec);

          this.add(this.indexOf(current), entry);
        } else if (first.usec < entry.usec) {
          this.addFirst(entry);
        }
      }
    }

    // drop every entry from the first one that is older than the replay window
    long cutoff = System.currentTimeMillis() - ReplayCache.windowTime * 1000L;
    ListIterator iterator = this.listIterator(0);
    int expiredIndex = -1;

    while (iterator.hasNext()) {
      ReplayEntry current = (ReplayEntry) iterator.next();
      if (current.timestamp < cutoff) {
        expiredIndex = this.indexOf(current);
        break;
      }
    }

    // Because the list is newest first, everything from the found index onward is expired; five
    // entries with the first expired one at index 3 lose two from the tail, and an index of 0
    // clears the list.
    if (expiredIndex > -1) {
      do {
        this.removeLast();
      } while (this.size() > expiredIndex);
    }

    if (this.size() == 0) {
      this.table.remove(this.principal);
    }

    if (Krb5Debug.on(Krb5Debug.RCACHE)) {
      this.dump();
    }

  }

  public void dump() {
    Krb5Debug debug = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[1]);
    Object[] entries = this.toArray();

    for (int i = 0; i < entries.length; ++i) {
      debug.out(Krb5Debug.RCACHE, strings[0] + i + strings[1] + ((ReplayEntry) entries[i]).timestamp + "" + ((ReplayEntry) entries[i]).usec);
    }

  }

}
