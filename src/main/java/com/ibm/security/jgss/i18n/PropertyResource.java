/*
 * Looks up localized messages in one shared resource bundle through two lazily created singletons
 * that differ only in the key prefix they add. The bundle and its locale are static, so setLocale
 * reloads the messages for both instances at once. getString and getFormattedString join the
 * prefix to the key when both are non-null, and getFormattedString also fills in arguments with
 * MessageFormat.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class PropertyResource extends I18NResource {

	public static final String PROPERTIES_FILE = "";

	private static PropertyResource generalInstance = null;
	
	private static PropertyResource exceptionInstance = null;

	/**
	 * Static and shared by every instance; only setLocale replaces it after class loading.
	 */
	private static ResourceBundle bundle;

	private static Locale locale;

	private String prefix;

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
					key = 116;
					break;

				case 1:
					key = 85;
					break;

				case 2:
					key = ' ';
					break;

				case 3:
					key = 85;
					break;

				default:
					key = 'M';
					break;
				}

				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
	}

	static {
		// Loads with the default locale; locale keeps the locale the bundle actually resolved to,
		// which setLocale compares against.
		bundle = ResourceBundle.getBundle(PROPERTIES_FILE);
		locale = bundle.getLocale();
	}

	private PropertyResource() {
	}

	private PropertyResource(String prefix) {
		this.prefix = prefix;
	}

	public static synchronized void setLocale(Locale l) {

		if (l == null)
			throw new IllegalArgumentException(strings[0]);

		// Asking for the current locale again skips reloading the bundle.
		if (locale.equals(l))
			return;

		locale = l;
		// Replacing the static bundle changes what both the general and the exception instance
		// return from then on.
		bundle = ResourceBundle.getBundle(PROPERTIES_FILE, locale);
	}

	/**
	 * Synchronized so that two threads calling at once cannot create two general instances.
	 */
	public static synchronized PropertyResource getGeneralInstance() {

		if (generalInstance != null)
			return generalInstance;

		generalInstance = new PropertyResource(strings[1]);

		return generalInstance;
	}

	public static synchronized PropertyResource getExceptionInstance() {
		if (exceptionInstance != null)
			return exceptionInstance;

		exceptionInstance = new PropertyResource(strings[2]);

		return exceptionInstance;
	}

	@Override
	public ResourceBundle getBundle() {
		return bundle;
	}

	public Locale getLocale() {
		return (Locale) locale.clone();
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getFile() {
		return PROPERTIES_FILE;
	}

	@Override
	public String getString(String key) {

		// With no prefix the key is used unchanged, and a null key goes straight to
		// ResourceBundle.getString, which throws NullPointerException.
		if (prefix == null || key == null)
			return bundle.getString(key);

		return bundle.getString(prefix + key);
	}

	@Override
	public String getFormattedString(String key, Object[] args) {

		if (prefix != null && key != null)
			key = prefix + key;

		String result = bundle.getString(key);

		// Without arguments the raw pattern is returned, so its braces and quotes are not
		// processed.
		if (args == null)
			return result;

		// For example, pattern "{0} failed" with args {"login"} gives "login failed".
		return MessageFormat.format(result, args);
	}
}
