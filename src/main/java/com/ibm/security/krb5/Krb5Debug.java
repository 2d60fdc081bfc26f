/*
 * Writes per-category debug lines to standard output, gated by one class-wide BitSet of switch
 * numbers that every instance shares. The static initializer fills the message tables, reads a
 * switch line through a privileged action, parses it into enabledFlags and builds the summary that
 * toString returns. Each out or exception call checks the switch, adds the category prefix and app
 * name, then flushes. When printing fails, the set is replaced with an empty one, which turns all
 * output off; set and unset change the switches at run time.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

	/**
	 * Switch numbers serve both as bit indexes in enabledFlags and as indexes into prefixes; ALL
	 * makes on(flag) true for every flag, while OFF is only a marker that on() never tests.
	 */
	public final static int ALL = 1;
	public final static int OFF = 2;
	public final static int CCACHE = 3;
	public final static int AS = 4;
	public final static int CONFIG = 5;
	public final static int EXCEPTION = 6;
	public final static int CRYPTO = 7;
	public final static int KTAB = 8;
	public final static int KDC = 9;
	public final static int RCACHE = 10;
	public final static int TGS = 11;
	public final static int TOOL = 12;
	public final static int UTIL = 13;
	public final static int LAST = 13;

	/**
	 * If more debug switches are added, then set the FLAG_COUNT to one more
	 * than the last debugging switch 
	 */
	private final static int FLAG_COUNT = 14;

	/**
	 * Static, so enabling a switch through one logger affects every logger, and a failure in any
	 * out method clears the switches for all of them.
	 */
	private static BitSet enabledFlags;
	private static String usage, config;
	private static String description;
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();
	private String appName;
	private final static String[] prefixes;  // index matches switch bit flag values


	public Krb5Debug()
	{
		this(null);
	}

	/**
	 * A null name becomes the empty string, so appName is never null once constructed.
	 */
	public Krb5Debug(String appName)
	{
		if (appName != null) {
			this.appName = appName;

		} else {
			this.appName = "";
		}
	}


	public void out(int flag, String message) {
		String threadName = Thread.currentThread().getName();
		switch (flag) {
		case ALL: case OFF:
			return;

		default:
			try {
				if (on(flag)) {
					// The thread name is dropped only when it occurs in appName after its first
					// character; for appName "svc main" and thread "main", indexOf gives 4, so the
					// name is not printed twice, while a thread name at index 0 is still printed.
					String fullMessage =
							appName != null ? prefixes[flag] + appName + " " +  ((appName.indexOf(threadName) > 0) ? "" : threadName) + " " + message
									: prefixes[flag] + " " + ((appName.indexOf(threadName) > 0) ? "" : threadName) + " " + message;
									System.out.println(fullMessage);
									System.out.flush();
				}
			} catch (Exception e) {
				// A flag above LAST reaches prefixes[flag] only when ALL is on and throws there,
				// and a negative flag throws in BitSet.get; either way this handler prints a fixed
				// notice and clears every switch.
				System.out.println(strings[37] + e.toString());
				enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);
				updateDescription();
			}
		}
	}

	public void out(int flag, byte[] ba) {
		String threadName = Thread.currentThread().getName();

		switch (flag) {
		case ALL: case OFF:
			return;

		default:

			try {
				if (on(flag)) {
					String fullMessage;
					if (ba == null) {

						// A null array prints the prefix, app name and a fixed marker in place of
						// a dump.
						fullMessage = (appName != null) ?
								prefixes[flag] + appName + strings[21] : prefixes[flag] +  strings[21];
					} else {

						// The whole array is rendered by HexDumpEncoder before printing, so large
						// arrays give long multi-line output.
						String message = hexEncoder.encodeBuffer(ba);
						fullMessage =
								appName != null ? prefixes[flag] + appName + " " +  ((appName.indexOf(threadName) > 0) ? "" : threadName) + " " + message
										: prefixes[flag] + " " +  ((appName.indexOf(threadName) > 0) ? "" : threadName) + " " + message;
					}
					System.out.println(fullMessage);
					System.out.flush();
				}
			} catch (Throwable e) {
				// Unlike the String overload, this catches Throwable and prints no notice before
				// clearing the switches.
				enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);  // disable everything
				updateDescription();
			}
		}
	}

    void logBytes(int flag, byte[] ba, String message)
    {
    	out(flag, ba);
	}

	/**
	 * OFF is not tested, so the OFF bit that parseConfig sets for a missing config still leaves
	 * this false.
	 */
	public static boolean on() {
		return (enabledFlags.get(ALL) ||
				enabledFlags.get(KDC) ||
				enabledFlags.get(CCACHE) ||
				enabledFlags.get(CONFIG) ||
				enabledFlags.get(EXCEPTION) ||
				enabledFlags.get(CRYPTO) ||
				enabledFlags.get(AS) ||
				enabledFlags.get(TGS) ||
				enabledFlags.get(KTAB) ||
				enabledFlags.get(RCACHE) ||
				enabledFlags.get(UTIL) ||
				enabledFlags.get(TOOL));
	}

	/**
	 * ALL overrides the individual bits; a negative flag throws IndexOutOfBoundsException from
	 * BitSet.get.
	 */
	public static boolean on(int flag) {

		return (enabledFlags.get(flag) || enabledFlags.get(ALL));
	}


	/**
	 * OFF replaces the set with an empty one rather than setting a bit, and numbers outside
	 * ALL..LAST are ignored. The summary is not rebuilt here, so toString keeps showing the state
	 * from the last updateDescription call.
	 */
	public synchronized void set(int flag) {

		switch (flag) {

		case OFF:
			enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);
			break;

		default:
			if (isValidFlag(flag)) {
				enabledFlags.set(flag);
			}
		}
	}

	private boolean isValidFlag(int flag) {
		return (flag >= Krb5Debug.ALL && flag <= Krb5Debug.LAST);
	}

	/**
	 * unset(ALL) clears every switch, not just the ALL bit, while unset(OFF) does nothing.
	 */
	public void unset(int flag) {

		switch (flag) {

		case ALL:
			enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);
			break;

		case OFF:
			break;

		default:
			if (isValidFlag(flag)) {
				enabledFlags.clear(flag);
			}
		}
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * ALL short-circuits to one fixed summary and an empty category set gives another; otherwise
	 * each enabled category's label is appended after the separator in the fixed order below.
	 */
	private synchronized static void updateDescription() {
		String sep = strings[28];
		StringBuffer sb = new StringBuffer(sep);

		if (enabledFlags.get(ALL)) {
			description = sep + strings[26];
			return;
		}

		if (on()) {
			if (enabledFlags.get(KDC))
				sb.append(strings[23]);

			if (enabledFlags.get(CONFIG))
				sb.append(strings[30]);

			if (enabledFlags.get(EXCEPTION))
				sb.append(strings[25]);

			if (enabledFlags.get(CCACHE))
				sb.append(strings[35]);
 
			if (enabledFlags.get(AS))
				sb.append(strings[27]);

			if (enabledFlags.get(TGS)) 
				sb.append(strings[32]);

			if (enabledFlags.get(CRYPTO))
				sb.append(strings[29]);

			if (enabledFlags.get(KTAB))
				sb.append(strings[24]);

			if (enabledFlags.get(RCACHE))
				sb.append(strings[33]);

			if (enabledFlags.get(UTIL))
				sb.append(strings[34]);

			if (enabledFlags.get(TOOL))
				sb.append(strings[31]);

			// close the list on its trailing separator
			int size = sb.length();
			if (sb.charAt(size-1) == ' ')
				sb.setCharAt(size-1, ']');
			else
				sb.append("");

			description = sb.toString();

		} else {
			description = sep + strings[22];
		}
	}

	/**
	 * The EXCEPTION flag prints whether or not that switch is on; any other flag needs on(flag).
	 * Only e.toString() is printed, with no prefix or stack trace.
	 */
	public void out(int flag, Exception e) {
		if (e == null)
			return;

		try {
			if (flag != EXCEPTION) {
				if (!on(flag))
					return;
			}
			System.out.println(e.toString());
			System.out.flush();

		} catch (Exception ex) {
			System.out.println(strings[36] + ex.toString());
			enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);  // disables everything
			updateDescription();
		}
	}

	/**
	 * The prefix line goes to standard output but printStackTrace writes to standard error; as in
	 * out(int, Exception), EXCEPTION skips the switch check.
	 */
	public void exception(int flag, Exception e) {
		if (e == null)
			return;

		try {
			if (flag != EXCEPTION) {
				if (!on(flag))
					return;
			}
			String fullMessage =
					appName != null ? prefixes[flag] + appName : prefixes[flag];
			System.out.println(fullMessage);
			e.printStackTrace();
			System.out.flush();

		} catch (Exception ex) {
			System.out.println(strings[0] + ex.toString());
			enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);  // disable everything
			updateDescription();
		}
	}

	/**
	 * Splits config on the delimiters in strings[14] and sets one bit per recognised token,
	 * skipping unknown tokens. A null config sets only OFF.
	 */
	private static void parseConfig() {
		if (config == null) {
			enabledFlags.set(OFF);
			return;
		}

		StringTokenizer st = null;
		String token;

		for (st = new StringTokenizer(config, strings[14]);
				st.hasMoreTokens();) {  // keep parsing entire line (multiple switches)

			token = st.nextToken();

			// This token clears the set and stops parsing; the set is then empty, so the check at
			// the end enables KDC.
			if (token.equalsIgnoreCase(strings[6])) {
				enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);
				break;
			}

			// Sets ALL and ignores any later tokens, while bits from earlier tokens stay set.
			if (token.equalsIgnoreCase(strings[16])) {
				enabledFlags.set(ALL);
				break;
			}

			if (token.equalsIgnoreCase(strings[20])) {
				enabledFlags.set(KDC);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[4])) {
				enabledFlags.set(CCACHE);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[10])) {
				enabledFlags.set(AS);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[15])) {
				enabledFlags.set(TGS);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[19])) {
				enabledFlags.set(CRYPTO);
				continue;
			} 

			// CONFIG, EXCEPTION and TOOL each accept two different tokens.
			if (token.equalsIgnoreCase(strings[3])) {
				enabledFlags.set(CONFIG);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[7])) {
				enabledFlags.set(CONFIG);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[13])) {
				enabledFlags.set(KTAB);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[2])) {
				enabledFlags.set(EXCEPTION);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[9])) {
				enabledFlags.set(EXCEPTION);
				continue;
			}
			if (token.equalsIgnoreCase(strings[17])) {
				enabledFlags.set(RCACHE);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[18])) {
				enabledFlags.set(UTIL);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[11])) {
				enabledFlags.set(TOOL);
				continue;
			} 

			if (token.equalsIgnoreCase(strings[5])) {
				enabledFlags.set(TOOL);
				continue;
			} 


			// These tokens print the usage text and end the whole JVM with status 0, here during
			// class initialization.
			if (token.equalsIgnoreCase(strings[12]) ||    // switch to print usage and exit
					token.equalsIgnoreCase(strings[1]) || 
					token.equalsIgnoreCase("") || 
					token.equalsIgnoreCase(strings[8])) {
				System.out.println(usage);
				System.out.flush();
				System.exit(0);
			} 
		}

		// A line whose tokens matched no switch, for example only unrecognised words, falls back
		// to KDC output.
		if (enabledFlags.isEmpty())
			enabledFlags.set(KDC);
	}

	// Obfuscated Strings
	private static final String[] strings = new String[] {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	};

	static {
		enabledFlags = new BitSet(Krb5Debug.FLAG_COUNT);
		// Static initializers run in textual order, so strings is already filled here; prefixes is
		// indexed directly by switch number, so every number from 0 through LAST needs an entry.
		String[] buf = prefixes = new String[FLAG_COUNT];
		buf[0] = fromXorChars(toXorChars(""));
		buf[ALL] = fromXorChars(toXorChars(""));
		buf[OFF] = fromXorChars(toXorChars(""));
		buf[CCACHE] = fromXorChars(toXorChars(""));
		buf[AS] = fromXorChars(toXorChars(""));
		buf[CONFIG] = fromXorChars(toXorChars(""));
		buf[EXCEPTION] = fromXorChars(toXorChars(""));
		buf[CRYPTO] = fromXorChars(toXorChars(""));
		buf[KTAB] = fromXorChars(toXorChars(""));
		buf[KDC] = fromXorChars(toXorChars(""));
		buf[RCACHE] = fromXorChars(toXorChars(""));
		buf[TGS] = fromXorChars(toXorChars(""));
		buf[TOOL] = fromXorChars(toXorChars(""));
		buf[UTIL] = fromXorChars(toXorChars(""));

		try {
			usage = fromXorChars(toXorChars(""));
			// The result of GetDebugConfigAction, cast to String, becomes config; a null result
			// leaves only OFF set after parseConfig.
			config = (String)AccessController.doPrivileged(
					new GetDebugConfigAction());
			parseConfig();
			updateDescription();
		} catch (Exception e) {
			// On failure the switches fall back to KDC and description is not built here, so
			// toString can return null.
			System.err.println(fromXorChars(toXorChars("")) +
					e.toString());
			enabledFlags.set(Krb5Debug.KDC);
			config = null;
		}

	} 


	/**
	 * A single-character input gets one extra XOR with 'c' before fromXorChars; longer inputs pass
	 * through unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		// a one-char string gets an extra mask on its only char
		if (c.length == 1)
			c[0] ^= 'c';
		return c;
	}

	/**
	 * XORs each char in place with a mask picked by its index mod 5, cycling '2', '\021', 'K',
	 * '}', 'c', so a second pass with the same cycle restores the input; the result is interned.
	 */
	private static String fromXorChars(char[] c) {
		for (int i = 0, k = c.length; i < k; i++)
			switch (i % 5) {
			case 0:
				c[i] ^= '2';
				break;

			case 1:
				c[i] ^= '\021';
				break;

			case 2:
				c[i] ^= 'K';
				break;

			case 3:
				c[i] ^= '}';
				break;

			default:
				c[i] ^= 'c';
				break;
			}

		return (new String(c)).intern();
	}
	// End of Obfuscated Strings
}
