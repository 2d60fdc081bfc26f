package com.ibm.security.jgss.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.ietf.jgss.GSSException;
import org.junit.Test;

/** The classes whose string tables are blank load, and messages come from the bundle. */
public class StartupTest {

	@Test(timeout = 20000)
	public void classesWithBlankTablesLoad() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		for (String name : new String[] { "com.ibm.security.krb5.Krb5Debug", "com.ibm.security.jgss.Debug",
				"com.ibm.security.jgss.i18n.PropertyResource", "com.ibm.security.krb5.KrbServiceLocator" })
			Class.forName(name, true, loader);
	}

	@Test
	public void exceptionsCarryTheBundleText() {
		try {
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 3, "");
			fail();
		} catch (GSSException e) {
			assertEquals(GSSException.NO_CONTEXT, e.getMajor());
			assertEquals(3, e.getMinor());
		}
		try {
			I18NException.throwIllegalArgumentException("", new Object[] { "x" });
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("", e.getMessage());
		}
	}
}
