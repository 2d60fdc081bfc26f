/*
 * Loads a krb5.conf style file once into nested maps and answers lookups against them. The
 * constructor reads the file the system property names, else the default path. A missing file
 * leaves every section empty, so every lookup gives null or its default, and a read error becomes
 * a KrbException. getInstance builds the shared instance lazily and refresh replaces it, both
 * synchronized on the class. Lookups never reread the file; they walk section, relation name and
 * value list, where each value is a String or a nested group map.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, read from a file in krb5.conf syntax: the file the system
 * property java.security.krb5.conf names, else /etc/krb5.conf (none gives an empty one).
 *
 * Each [section] holds relations "name = value" and "name = { ... }" (a nested group);
 * a name may stand more than once (e.g. kdc), and its values keep their order.
 */
public class Config {

    private static Config singleton;

    /**
     * Maps a section name to a relation name to its values in file order; each value is a String
     * or, for a "name = {" relation, a map of the same shape.
     */
    private final Map<String, Map<String, List<Object>>> sections = new HashMap<>();
    /**
     * Overrides default_realm; it lives on this instance, so refresh drops it.
     */
    private String defaultRealm;

    private Config() throws KrbException {
        String fileName = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        File file = new File(fileName);
        if (Krb5Debug.on(Krb5Debug.CONFIG)) {
            new Krb5Debug().out(Krb5Debug.CONFIG, fileName);
        }
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            read(in, fileName);
        } catch (IOException e) {
            throw new KrbException(e.toString(), true);
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (singleton == null) {
            singleton = new Config();
        }
        return singleton;
    }

    /**
     * Reads the configuration file again.
     */
    public static synchronized void refresh() throws KrbException {
        singleton = new Config();
    }

    private void read(BufferedReader in, String fileName) throws IOException, KrbException {
        // Stack of the maps still open: the section at the bottom, plus one group above it for
        // each "{" not yet closed; new relations always go into the top map.
        Deque<Map<String, List<Object>>> open = new ArrayDeque<>();
        String line;
        for (int number = 1; (line = in.readLine()) != null; number++) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                // A header closes any groups left open and restarts from the section; a repeated
                // header reuses the same map, so both parts merge.
                open.clear();
                open.push(sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new HashMap<>()));
            } else if (line.equals("}") && open.size() > 1) {
                open.pop();
            } else if (equals > 0 && !open.isEmpty()) {
                String name = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                List<Object> values = open.peek().computeIfAbsent(name, k -> new ArrayList<>());
                if (value.equals("{")) {
                    Map<String, List<Object>> group = new HashMap<>();
                    values.add(group);
                    open.push(group);
                } else {
                    values.add(value);
                }
            } else {
                // Anything else, such as a line with no '=', is reported with file name and line
                // number, e.g. "krb5.conf:7: foo"; blank and comment lines count toward the
                // number.
                throw new KrbException(fileName + ":" + number + ": " + line, true);
            }
        }
    }

    // The string values of name in the group of a section, in file order; null if none.
    @SuppressWarnings("unchecked")
    private String[] getValues(String section, String group, String name) {
        Map<String, List<Object>> relations = sections.get(section);
        List<Object> groups = relations == null ? null : relations.get(group);
        if (groups == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // Only group values are searched: with "R = { kdc = a }" and a later "R = { kdc = b }" in
        // [realms], asking for R and kdc gives {a, b}, while a plain string value of R is skipped.
        for (Object g : groups) {
            if (g instanceof Map) {
                for (Object value : ((Map<String, List<Object>>) g).getOrDefault(name, new ArrayList<>())) {
                    if (value instanceof String) {
                        result.add((String) value);
                    }
                }
            }
        }
        // An empty result becomes null, which getKDCList relies on to fall back.
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }

    /**
     * The first value of name in a section, null if unset.
     */
    public String getDefault(String name, String section) {
        Map<String, List<Object>> relations = sections.get(section);
        List<Object> values = relations == null ? null : relations.get(name);
        if (values != null) {
            // Group values are skipped, so a name whose first value is a group still yields its
            // first plain string.
            for (Object value : values) {
                if (value instanceof String) {
                    return (String) value;
                }
            }
        }
        return null;
    }

    /**
     * The value of name in a section as a number, Integer.MIN_VALUE if unset or no number.
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        try {
            return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private boolean getDefaultBooleanValue(String name, boolean otherwise) {
        String value = getDefault(name, "libdefaults");
        if (value == null) {
            return otherwise;
        }
        // Anything other than true or yes, in any case, counts as false: "1" or "on" gives false,
        // while an unset name gives otherwise.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    /**
     * The realm set by resetDefaultRealm, else libdefaults default_realm; null if neither.
     */
    public String getDefaultRealm() throws KrbException {
        return defaultRealm != null ? defaultRealm : getDefault("default_realm", "libdefaults");
    }

    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /**
     * libdefaults dns_lookup_realm, false by default.
     */
    public boolean useDNS_Realm() {
        return getDefaultBooleanValue("dns_lookup_realm", false);
    }

    /**
     * Whether tickets carry addresses: libdefaults noaddresses, true by default, turns them off.
     */
    public boolean useAddresses() {
        // An unset noaddresses counts as true, so addresses are off by default; "noaddresses =
        // false" turns them on.
        return !getDefaultBooleanValue("noaddresses", true);
    }

    /**
     * The encryption types a libdefaults relation lists (e.g. default_tkt_enctypes);
     * null if unset, names of types this code lacks are left out.
     */
    public int[] defaultEtype(String name) {
        String value = getDefault(name, "libdefaults");
        if (value == null) {
            return null;
        }
        List<Integer> etypes = new ArrayList<>();
        // Names split on runs of spaces or commas: "aes256-cts, des3-cbc-sha1 foo" gives {18, 16}
        // with foo dropped. If no name is known the result is an empty array, not null.
        for (String etype : value.split("[\\s,]+")) {
            switch (etype) {
            case "aes256-cts-hmac-sha1-96":
            case "aes256-cts":
                etypes.add(18);
                break;
            case "aes128-cts-hmac-sha1-96":
            case "aes128-cts":
                etypes.add(17);
                break;
            case "des3-cbc-sha1":
            case "des3-hmac-sha1":
                etypes.add(16);
                break;
            default:
                break;
            }
        }
        return etypes.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The KDCs of a realm as "host[:port]": its kdc relations in [realms], else from DNS.
     */
    public String[] getKDCList(String realm) {
        // Falls back to KrbServiceLocator only when the realm's groups hold no kdc value at all.
        String[] kdcs = getValues("realms", realm, "kdc");
        return kdcs != null ? kdcs : KrbServiceLocator.getKerberosService(realm);
    }

    /**
     * The [capaths] path from clientRealm to serverRealm: the intermediate realms in order,
     * or "." for none; null if the path is not configured.
     */
    public String[] getCapath(String clientRealm, String serverRealm) {
        // The server realm is a relation name inside the client realm's group: "A = { C = B }"
        // under [capaths] gives {B} for A to C.
        return getValues("capaths", clientRealm, serverRealm);
    }
}
