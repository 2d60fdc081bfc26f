/*
 * Resolves a realm, or a realm plus host, to a list of server strings by querying a directory
 * context obtained from NamingManager under the scheme in stringTable[8]. The realm-only lookup
 * returns the values of one attribute in the order the context yields them. The host lookup parses
 * each value of a second attribute into a ConfigEntry and sorts the array. orderHosts then orders
 * it by priority group, and pickWeighted uses the shared Random to make weighted picks within each
 * group. Both lookups return null when no usable answer is found.
 */
package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

public class KrbServiceLocator {

    static final private String srvAttrName;
    static final private String[] srvAttrNames;
    static final private String plainAttrName;
    static final private String[] plainAttrNames;
    /**
     * One generator shared by every call to pickWeighted, created once in the static initializer.
     */
    private static final Random random;
    private static Krb5Debug debug;
    static private final String[] stringTable;

    /**
     * Order matters here: stringTable must be filled before the debug prefix reads entries 12 and
     * 11, and the one-element name arrays need their names decoded first.
     */
    static
    {
        plainAttrName = decode("");
        srvAttrName = decode("");

        String[] arr = new String[13];
        arr[0] = decode("");
        arr[1] = decode("");
        arr[2] = decode("");
        arr[3] = decode("");
        arr[4] = decode("");
        arr[5] = decode("");
        arr[6] = decode("");
        arr[7] = decode("");
        arr[8] = decode("");
        arr[9] = decode("");
        arr[10] = decode("");
        arr[11] = decode("");
        arr[12] = decode("");
        stringTable = arr;

        srvAttrNames = new String[] { srvAttrName };
        plainAttrNames = new String[] { plainAttrName };
        random = new Random();
        debug = new Krb5Debug(stringTable[12] + Thread.currentThread().getName() +
                              stringTable[11]);
    }

    // Removes the XOR mask from an obfuscated string constant
    private static String decode(String encodedString) {
        char[] array = encodedString.toCharArray();
        int j = 0;
        // The key repeats every five characters, so applying this loop twice returns the input;
        // the result is interned, so equal constants share one instance.
        while (j < array.length) {
            int mask;
            switch (j % 5) { // 0,1,2,3,4
               case 0:  mask = 0x001f; break;
               case 1:  mask = 0x0067; break;
               case 2:  mask = 0x0001; break;
               case 3:  mask = 0x0021; break;
               default: mask = 0x006b; break;
            }
            array[j] = (char) (array[j] ^ mask);
            j++;
        }
        return new String(array).intern();
    }

    /**
     * Only the static methods are used; no instances are made.
     */
    private KrbServiceLocator() {
    }

    /**
     * Builds the query name from the stringTable[4] prefix and the realm, reads the plainAttrName
     * values, and returns them as strings, or null when the context is not a DirContext, the
     * lookup fails, or the attribute is missing.
     */
    public static String[] getKerberosService(String realm) {
        if (Krb5Debug.on(Krb5Debug.UTIL))
            debug.out(Krb5Debug.UTIL, stringTable[7] + realm + "");

        String rname = stringTable[4] + realm;

        String[] kdcs = null;

        try {
            Context ctx =
                NamingManager.getURLContext
                (stringTable[8], new Hashtable(0));

            if (!(ctx instanceof DirContext))
                return null;

            Attributes dnsEntry = null;
            try {
                dnsEntry = (Attributes)
                    AccessController.doPrivileged(
                        new ServiceAttrLookup(ctx, rname));
            } catch (PrivilegedActionException pEx) {
                // The unwrapped cause is caught by the outer NamingException handler, so a failed
                // lookup yields null rather than an exception.
                throw (NamingException) pEx.getCause();
            }

            Attribute rrset;
            if (dnsEntry != null &&
                (rrset = dnsEntry.get(plainAttrName)) != null) {

                int len = rrset.size();
                String[] temp = new String[len];
                int idx = 0;
                // A value whose get or String cast throws is skipped; idx counts only the values
                // that were stored.
                for (int i = 0; i < len; i++) {
                    try {
                        temp[idx] = (String) rrset.get(i);
                        idx++;
                    } catch (Exception ex) {
                    }
                }

                // With 3 values and one skipped, idx is 2 and the array is trimmed to 2, so no
                // null slots reach the caller.
                if (idx < len) {
                    kdcs = new String[idx];
                    System.arraycopy(temp, 0, kdcs, 0, idx);
                } else {
                    kdcs = temp;
                }
            }

        } catch (NamingException nEx) {
        }

        if (kdcs != null && Krb5Debug.on(Krb5Debug.UTIL)) {
            for (int i = 0; i < kdcs.length; i++) {
                debug.out(Krb5Debug.UTIL, stringTable[6] + i +
                          stringTable[5] +
                          kdcs[i]);
            }
        }
        return kdcs;
    }

    /**
     * The query name joins the prefix, the realm and dhost; values that ConfigEntry cannot build
     * from are dropped, and the rest are ordered by orderHosts.
     */
    public static String[] getKerberosService(String dhost, String realm) {
        if (Krb5Debug.on(Krb5Debug.UTIL))
            debug.out(Krb5Debug.UTIL, stringTable[9] + dhost +
                      stringTable[10] + realm + "");

        String rname = stringTable[4] + realm + "" + dhost;

        String[] kdcs = null;
        try {
            Context ctx =
                NamingManager.getURLContext
                (stringTable[8], new Hashtable(0));

            if (!(ctx instanceof DirContext))
                return null;

            Attributes dnsEntry = null;
            try {
                 dnsEntry = (Attributes)
                    AccessController.doPrivileged
                        (new ServiceAttrLookupByDomain(ctx, rname));
            } catch (PrivilegedActionException pEx) {
                throw (NamingException) pEx.getCause();
            }
            Attribute srvRRset;
            if (dnsEntry != null &&
                (srvRRset = dnsEntry.get(srvAttrName)) != null) {
                int len = srvRRset.size();
                ConfigEntry[] srvRR = new ConfigEntry[len];
                int idx = 0;
                for (int i = 0; i < len; i++) {
                    try {
                        srvRR[idx] = new ConfigEntry((String) srvRRset.get(i));
                        idx++;
                    } catch (Exception ex) {
                    }
                }
                if (idx < len) {
                    ConfigEntry[] tmpArr = new ConfigEntry[idx];
                    System.arraycopy(srvRR, 0, tmpArr, 0, idx);
                    srvRR = tmpArr;
                }
                // Sorting matters only with two or more entries; after trimming, the array may
                // also be empty.
                if (idx > 1) {
                    Arrays.sort(srvRR);
                }
                // orderHosts returns null for an empty array, so an attribute with no parseable
                // values gives null, the same as a missing attribute.
                kdcs = orderHosts(srvRR);
            }

        } catch (NamingException nEx) {
        }
        return kdcs;
    }

    /**
     * Treats each run of adjacent entries with equal priority as a group and fills one result slot
     * per entry, calling pickWeighted once per member. For priorities [1,1,2], i0=0 and iN=1 give
     * two weighted picks, then entry 2 is copied directly. Entries are set to null as they are
     * picked, so the array is consumed.
     */
    private static String[] orderHosts(ConfigEntry[] entries) {
        String[] result = null;
        int i0, iN;
        for (int i=0, orderIdx=0; i<entries.length; i++) {
            if (result == null) result = new String[entries.length];
            i0=i;
            while (i<entries.length-1) {
                if (entries[i].priority == entries[i+1].priority) i++;
                else break;
            }
            iN=i;
            for (int j=0; j<=iN-i0; j++) {
                result[orderIdx] = pickWeighted(entries, i0, iN);
                if (Krb5Debug.on(Krb5Debug.UTIL))
                    debug.out(Krb5Debug.UTIL, stringTable[1] + j + stringTable[2] + i0 + stringTable[0] +
                        iN + stringTable[3] + result[orderIdx]);
                orderIdx++;
            }
        }
        return result;
    }

    private static String pickWeighted(ConfigEntry[] entries, int i0, int iN) {
        // A one-entry group is returned directly, without the random draw and without nulling the
        // entry.
        if (i0 == iN) return entries[i0].label;
        String result=null;
        int i, sum=0, random;
        // Running sums cover only entries not yet picked. With weights 10 and 30, runningWeight
        // becomes 10 and 40.
        for (i=i0; i<=iN; i++) {
            if (entries[i]!=null) {
                sum += entries[i].weight;
                entries[i].runningWeight = sum;
            }
        }
        if (sum == 0) random = 0;
        else random = KrbServiceLocator.random.nextInt(sum+1);
        for (i=i0; i<=iN; i++) {
            if (entries[i]==null) continue;
            if (entries[i].runningWeight >= random) {
                result = entries[i].label;
                // Nulling the winner removes it from later draws for the same group.
                entries[i] = null;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the shared array itself on every call, so a caller that changes an element changes
     * it for all.
     */
    static String[] getPlainAttrNames() { return plainAttrNames; }
    static String[] getSrvAttrNames() { return srvAttrNames; }
}
