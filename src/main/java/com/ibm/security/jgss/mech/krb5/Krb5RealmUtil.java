/*
 * Finds Kerberos realms in the Kerberos configuration. mapHostToRealm tries the full host name
 * first, then for each inner dot the suffix both with and without that dot, and returns the first
 * match. getDefaultRealmString asks a privileged DefaultRealmAction first and falls back to a
 * configuration entry. A KrbException makes either method return null.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.security.AccessController;

public class Krb5RealmUtil {

	private static final String[] strings;
	static {
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			/* XOR each character with a repeating five-character key */
			while (index < chars.length) {
				char key;
				switch (index % 5) {
				case 0:
					key = '@';
					break;

				case 1:
					key = '|';
					break;

				case 2:
					key = 'f';
					break;

				case 3:
					key = '\036';
					break;

				default:
					key = 'Z';
					break;
				}

				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	/**
	 * Maps the given host name to a kerberos realm.
	 * Returns null if no mapping is found.
	 */
	public static String mapHostToRealm(String hostname) {

		String realm = null;
		try {
			Config config = Config.getInstance();
			realm = config.getDefault(hostname, strings[0]);
			
			if (realm != null) {
				return realm;
			}
			
			// Starting at 1 and skipping a final dot keeps the candidates from being empty or the
			// whole name. For "a.b.c" it tries ".b.c", "b.c", ".c" and "c", in that order.
			for (int i = 1; i < hostname.length(); i++) {
				if (hostname.charAt(i) == '.' && i != hostname.length()-1) {
					realm = config.getDefault(hostname.substring(i), strings[0]);
					
					if (realm != null) {
						return realm;
					}

					realm = config.getDefault(hostname.substring(i + 1), strings[0]);

					if (realm != null) {
						return realm;
					}
				}
			}
		} catch (KrbException ka) {
		}

		// Always null here: each non-null result has already been returned, and an exception
		// leaves realm unset.
		return realm;
	}

	/**
	 * Returns the default kerberos realm or null if none is found.
	 */
	public static String getDefaultRealmString() {
		String default_realm = null;

		try {
			Config config = Config.getInstance();
			// Runs under doPrivileged, so the lookup is checked against this code's permissions
			// and not those of its callers.
			default_realm = (String)AccessController.doPrivileged(new DefaultRealmAction());
			if (default_realm == null) {
				default_realm = config.getDefault(strings[2], strings[1]);
			}
		} catch (KrbException exc) {
			// A failure in Config.getInstance or in the lookup gives null and no exception.
			default_realm = null;
		}

		return default_realm;
	}
}
