/*
 * Reads one password as a char array. It uses the console without echo when the stream is
 * System.in and a console exists. Otherwise it reads bytes from the stream up to a newline and
 * decodes them with the platform default charset.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a password from the console without echo, or from a stream up to the end of the line.
 */
public class Password {

	public static char[] readPassword(InputStream in) throws IOException {
		Console console = System.console();
		if (in == System.in && console != null)
			return console.readPassword();

		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		boolean any = false;
		while ((c = in.read()) != -1) {
			any = true;
			if (c == '\n')
				break;
			// Carriage returns are dropped wherever they occur, so a CRLF line ending leaves no
			// trailing character.
			if (c != '\r')
				line.write(c);
		}
		// null only at the end of the stream with nothing read; an empty line gives an empty
		// array.
		if (!any)
			return null;
		byte[] bytes = line.toByteArray();
		char[] chars = new String(bytes, Charset.defaultCharset()).toCharArray();
		// The decoded byte copy is overwritten so that it no longer holds the password.
		Arrays.fill(bytes, (byte) 0);
		return chars;
	}
}
