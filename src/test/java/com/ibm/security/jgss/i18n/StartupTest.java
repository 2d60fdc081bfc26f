/*
 * Loads and initializes each named class, which runs its static initializers; the 20-second
 * timeout turns a hang during loading into a failure.
 */
package com.ibm.security.jgss.i18n;

import org.junit.Test;

/** The classes whose string tables are blank load. */
public class StartupTest {

	@Test(timeout = 20000)
	public void classesWithBlankTablesLoad() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		for (String name : new String[] { "com.ibm.security.krb5.Krb5Debug", "com.ibm.security.jgss.Debug",
				"com.ibm.security.jgss.i18n.PropertyResource", "com.ibm.security.krb5.KrbServiceLocator" })
			Class.forName(name, true, loader);
	}
}
