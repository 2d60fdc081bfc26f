/*
 * Abstract accessors for a bundle, its prefix and file, plus plain and formatted string lookup;
 * subclasses supply all of them.
 */
package com.ibm.security.jgss.i18n;

import java.util.ResourceBundle;

/**
 * A source of translated messages.
 */
public abstract class I18NResource {

	public abstract ResourceBundle getBundle();

	public abstract String getPrefix();

	public abstract String getFile();

	public abstract String getString(String key);

	public abstract String getFormattedString(String key, Object[] args);
}
