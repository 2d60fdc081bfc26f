/*
 * Parses a token buffer and, if the token is a Kerberos error, copies the error's code, text and
 * data into fields. The constructor does all the work, and the accessors only read what it set.
 * Any parsing exception is rethrown through I18NException with errorKey and the text of the
 * original exception.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
	static final int tokenType = 2;
	private Krb5Token tokenMessage = null;
	private KRBError krbError = null;
	/**
	 * Stays -1 when the token is not an error; this field and the two below are public and can be
	 * written directly.
	 */
	public int errorCode = -1;
	public String eText = null;
	public byte[] eData = null;
	private boolean errorToken = false;
	private static final String errorKey;
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		/* XOR each character with a repeating five-character key */
		while (index < chars.length) {
			char key;
			switch (index % 5) {
			case 0:
				key = ':';
				break;

			case 1:
				key = '\f';
				break;

			case 2:
				key = 'e';
				break;

			case 3:
				key = 'j';
				break;

			default:
				key = '\020';
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		errorKey = new String(chars).intern();
	}

	public Krb5TokenErrorUtil(byte[] buf, int offset, int length)
	throws Exception {
		try {
			// Reads length bytes of buf starting at offset.
			tokenMessage = new Krb5Token(2, buf, offset, length);
			Krb5Token parsed = (Krb5Token) tokenMessage.createContext();
			// Only the error state fills the fields; in any other state they keep -1 and null.
			if (parsed.getState() == Krb5Token.STATE_ERROR) {
				krbError = parsed.getKrbError();
				errorToken = true;
				errorCode = krbError.errorCode;
				eText = krbError.eText;
				eData = krbError.eData;
			} else {
				errorToken = false;
			}
		} catch (Exception e) {
			// The toString of the caught exception becomes the only message argument.
			I18NException.throwException(errorKey, new String[]{e.toString()});
		}
	}

	public final boolean isErrorToken() {
		return errorToken;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final String getErrorString() {
		return eText;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes show up in later calls.
	 */
	public final byte[] getEData() {
		return eData;
	}
}
