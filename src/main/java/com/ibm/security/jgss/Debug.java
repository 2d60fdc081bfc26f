/*
 * Prints categorized GSS-API debug output to standard output, filtered by a per-instance set of
 * enabled categories. The class's static initializer first rebuilds two lookup tables of text:
 * stringTable, used for messages and option keywords, and categoryNames, which holds one label per
 * category constant. It then reads the debug setting once through a privileged action. Each
 * instance turns that shared setting into its own BitSet in loadOptions, unless the caller passes
 * one in. The out and outBuffer methods check that set before writing; set and unset change it at
 * run time. Many failures while writing reset the set, which turns all output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * Category numbers double as bit positions in options and as indexes into categoryNames, so
     * every value must stay below bitSetSize (12). OPTS_ALL and OPTS_OFF are control values that
     * out never prints under.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * Twelve bits cover positions 0 through 11, matching the twelve entries the static initializer
     * places in categoryNames.
     */
    private final int bitSetSize = 12;
    /**
     * Mutable, per-instance filter; bit OPTS_ALL overrides every category bit in on(int), and bit
     * OPTS_OFF is never read by on().
     */
    private BitSet options = new BitSet(bitSetSize);
    /**
     * Each instance has its own hex encoder for byte-array dumps.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Read once for the whole class in the static initializer; null when the read fails, which
     * makes loadOptions enable only the application category.
     */
    private static String debugProperty;
    private static String debugFile;
    private static final String[] categoryNames;
    private static final String[] stringTable;

    /**
     * If parsing the shared setting throws, the error is printed with a prefix from
     * stringTable[35], and the instance starts with an empty set, so all output is off.
     */
    public Debug() {
        try {
            this.loadOptions();
        } catch (Exception e) {
            System.out.println(stringTable[35] + e.toString());
            this.options = new BitSet(bitSetSize);
        }
    }

    /**
     * A non-null set is kept by reference, not copied, so later set or unset calls on categories
     * change the caller's BitSet too. Only the reset paths that assign a fresh BitSet break that
     * sharing. A null argument falls back to the parsed shared setting.
     */
    public Debug(BitSet debugOptions) {
        try {
            if (debugOptions != null) {
                this.options = debugOptions;
            } else {
                this.loadOptions();
            }
        } catch (Exception e) {
            System.out.println(stringTable[35] + e.toString());
            new BitSet(bitSetSize);
        }

    }

    /**
     * Prints one line: the category label, the current thread name and the message. The thread
     * name is left blank when the message already contains it, so callers that embed it are not
     * shown it twice.
     */
    public void out(int category, String message) {
        String threadName = Thread.currentThread().getName();
        // OPTS_ALL and OPTS_OFF are filters, not categories, so messages under them are dropped
        // silently.
        if (category != OPTS_ALL && category != OPTS_OFF) {
            // Any exception here, such as a null message or a category past the end of
            // categoryNames, is reported with stringTable[36] and clears the set. Every later call
            // on this instance then prints nothing until set is called again.
            try {
                if (this.on(category)) {
                    System.out.println(categoryNames[category] + " " + (message.indexOf(threadName) >= 0 ? "" : threadName) + " " + message);
                    System.out.flush();
                }
            } catch (Exception e) {
                System.out.println(stringTable[36] + e.toString());
                this.options = new BitSet(bitSetSize);
            }

        }
    }

    /**
     * Writes a hex dump of the bytes on one line after the category label and thread name. Unlike
     * the text overload, it always includes the thread name. A null array prints the label
     * followed by stringTable[12] instead of a dump.
     */
    public void out(int category, byte[] b) {
        String threadName = Thread.currentThread().getName();
        if (category != OPTS_ALL && category != OPTS_OFF) {
            try {
                if (!this.on(category)) {
                    return;
                }

                if (b != null) {
                    String msg = this.hexEncoder.encodeBuffer(b);
                    System.out.println(categoryNames[category] + " " + threadName + " " + msg);
                    System.out.flush();
                } else {
                    System.out.println(categoryNames[category] + stringTable[12]);
                    System.out.flush();
                }
            } catch (Throwable e) {
                this.options = new BitSet(bitSetSize);
            }

        }
    }

    /**
     * The text line is written before the dump. Each call checks the category on its own, but both
     * use the same test, so either both lines appear or neither does.
     */
    void outBuffer(int category, byte[] b, String message) {
        this.out(category, message);
        this.out(category, b);
    }

    /**
     * True if OPTS_ALL or any category bit from 3 to 11 is set. Bit OPTS_OFF and bit 0 are not
     * consulted, so a set holding only those counts as off.
     */
    public boolean on() {
        return this.options.get(OPTS_ALL) || this.options.get(OPTS_CAT_APPLICATION) || this.options.get(OPTS_CAT_CONTEXT) || this.options.get(OPTS_CAT_CREDENTIAL) || this.options.get(OPTS_CAT_MARSHAL) || this.options.get(OPTS_CAT_MIC) || this.options.get(OPTS_CAT_PROVIDER) || this.options.get(OPTS_CAT_WRAP) || this.options.get(OPTS_CAT_UNMARSHAL) || this.options.get(OPTS_CAT_QOP);
    }

    /**
     * OPTS_ALL enables every category, so clearing a single category with unset has no visible
     * effect while OPTS_ALL is still set.
     */
    public boolean on(int categories) {
        return this.options.get(categories) || this.options.get(OPTS_ALL);
    }

    /**
     * OPTS_OFF is a command, not a bit: it replaces the set with an empty one. Any other value,
     * OPTS_ALL included, just sets that bit and keeps the rest.
     */
    public void set(int categories) {
        if (categories == OPTS_OFF) {
            this.options = new BitSet(bitSetSize);
        } else {
            this.options.set(categories);
        }

    }

    /**
     * Unsetting OPTS_OFF does nothing. Unsetting OPTS_ALL clears every bit, including categories
     * enabled one by one. Any other value clears only that bit.
     */
    public void unset(int categories) {
        if (categories == OPTS_OFF) {
            ;
        } else {
            if (categories == OPTS_ALL) {
                this.options = new BitSet(bitSetSize);
            } else {
                this.options.clear(categories);
            }

        }
    }

    /**
     * Appends a description to the class name. When OPTS_ALL is set, or no category is on, it uses
     * a single localized string looked up by a stringTable key. Otherwise it appends one
     * stringTable entry for each enabled category, in the order of the constants from 3 to 11.
     */
    public String toString() {
        String result = this.getClass().getName() + "";
        PropertyResource pr;
        // OPTS_ALL is tested first, so the all-on text wins even if individual categories are also
        // set.
        if (this.options.get(OPTS_ALL)) {
            pr = PropertyResource.getGeneralInstance();
            result = result + pr.getString(stringTable[9]) + "";
            return result;
        } else if (!this.on()) {
            pr = PropertyResource.getGeneralInstance();
            result = result + pr.getString(stringTable[3]) + "";
            return result;
        } else {
            if (this.options.get(OPTS_CAT_APPLICATION)) {
                result = result + stringTable[4];
            }

            if (this.options.get(OPTS_CAT_CONTEXT)) {
                result = result + stringTable[11];
            }

            if (this.options.get(OPTS_CAT_CREDENTIAL)) {
                result = result + stringTable[8];
            }

            if (this.options.get(OPTS_CAT_MARSHAL)) {
                result = result + stringTable[10];
            }

            if (this.options.get(OPTS_CAT_MIC)) {
                result = result + stringTable[6];
            }

            if (this.options.get(OPTS_CAT_PROVIDER)) {
                result = result + stringTable[5];
            }

            if (this.options.get(OPTS_CAT_WRAP)) {
                result = result + stringTable[7];
            }

            if (this.options.get(OPTS_CAT_UNMARSHAL)) {
                result = result + stringTable[1];
            }

            if (this.options.get(OPTS_CAT_QOP)) {
                result = result + stringTable[2];
            }

            result = result + "";
            return result;
        }
    }

    /**
     * Splits the shared setting into tokens on the delimiter characters in stringTable[33] and
     * compares each token with keywords, ignoring case. Bits build up across tokens, so a list of
     * several categories turns on all of them.
     */
    private void loadOptions() {
        // No setting at all gives the default: only application messages are shown.
        if (debugProperty == null) {
            this.options.set(OPTS_CAT_APPLICATION);
        } else {
            String debugOption = null;
            StringTokenizer tokenizer = new StringTokenizer(debugProperty, stringTable[33]);

            while(tokenizer.hasMoreTokens()) {
                debugOption = tokenizer.nextToken();
                // The off keyword discards everything parsed so far and stops at once. Later
                // tokens are ignored, and the empty-set fallback below is skipped, so output stays
                // off.
                if (debugOption.equalsIgnoreCase(stringTable[32])) {
                    this.options = new BitSet(bitSetSize);
                    return;
                }

                // The all keyword stops parsing and returns before the fallback. Bits set by
                // earlier tokens remain, but OPTS_ALL makes them irrelevant.
                if (debugOption.equalsIgnoreCase(stringTable[28])) {
                    this.options.set(OPTS_ALL);
                    return;
                }

                // Several categories accept more than one keyword: two each for application,
                // context, marshal and unmarshal, and four each for provider and credential. Wrap,
                // MIC and QOP each have one. A token that matches nothing is skipped.
                if (!debugOption.equalsIgnoreCase(stringTable[13]) && !debugOption.equalsIgnoreCase(stringTable[4])) {
                    if (!debugOption.equalsIgnoreCase(stringTable[21]) && !debugOption.equalsIgnoreCase(stringTable[34])) {
                        if (debugOption.equalsIgnoreCase(stringTable[25])) {
                            this.options.set(OPTS_CAT_WRAP);
                        } else if (debugOption.equalsIgnoreCase(stringTable[30])) {
                            this.options.set(OPTS_CAT_MIC);
                        } else if (!debugOption.equalsIgnoreCase(stringTable[26]) && !debugOption.equalsIgnoreCase(stringTable[27])) {
                            if (!debugOption.equalsIgnoreCase(stringTable[16]) && !debugOption.equalsIgnoreCase(stringTable[23])) {
                                if (!debugOption.equalsIgnoreCase(stringTable[22]) && !debugOption.equalsIgnoreCase(stringTable[14]) && !debugOption.equalsIgnoreCase(stringTable[29]) && !debugOption.equalsIgnoreCase(stringTable[15])) {
                                    if (!debugOption.equalsIgnoreCase(stringTable[19]) && !debugOption.equalsIgnoreCase(stringTable[24]) && !debugOption.equalsIgnoreCase(stringTable[17]) && !debugOption.equalsIgnoreCase(stringTable[31])) {
                                        if (debugOption.equalsIgnoreCase(stringTable[18])) {
                                            this.options.set(OPTS_CAT_QOP);
                                        } else if (debugOption.equalsIgnoreCase(stringTable[20])) {
                                            System.out.println(debugFile);
                                            System.out.flush();
                                            System.exit(1);
                                        }
                                    } else {
                                        this.options.set(OPTS_CAT_CREDENTIAL);
                                    }
                                } else {
                                    this.options.set(OPTS_CAT_PROVIDER);
                                }
                            } else {
                                this.options.set(OPTS_CAT_UNMARSHAL);
                            }
                        } else {
                            this.options.set(OPTS_CAT_MARSHAL);
                        }
                    } else {
                        this.options.set(OPTS_CAT_CONTEXT);
                    }
                } else {
                    this.options.set(OPTS_CAT_APPLICATION);
                }
            }

            // No recognised option: fall back to the application category
            if (this.options.isEmpty()) {
                this.options.set(OPTS_CAT_APPLICATION);
            }

        }
    }

    /**
     * Returns stringTable[0] unless the named class loads and its package reports an
     * implementation version. Any exception, such as a missing class, a null package or a null
     * version, is swallowed, and the default is returned.
     */
    private static String getPackageVersion(String className) {
        String versionString = stringTable[0];

        try {
            Class theClass = Class.forName(className);
            String fullVersionString = theClass.getPackage().getImplementationVersion();
            versionString = fullVersionString.substring(fullVersionString.indexOf("") + 1);
        } catch (Exception e) {
            ;
        }

        return versionString;
    }

    // Second decoding step: XOR every character with a five-byte rolling key
    private static String xorString(char[] charArray) {
        int i = 0;
        while (i < charArray.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 101;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
            i++;
        }
        return new String(charArray).intern();
    }

    // First decoding step: single-character strings get their character XORed once more
    private static char[] xorChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'e');
        }
        return charArray;
    }

    static {
        // Builds the two tables with a state machine driven by ch. The default branch, taken first
        // because ch starts at -1, stores slot 0. Cases 0 to 35 then store slots 1 to 36 of the
        // 37-entry stringTable.
        String[] tmp = new String[37];
        String[] decodedTable = null;
        String strVal = "";
        int ch = -1;
        int index = 0;

        decodeLoop:
        while(true) {
            // Every pass decodes the current strVal and stores it at index. Each branch then
            // resets strVal and moves index and ch on to the next step.
            String xorStr = xorString(xorChars(strVal));
            switch(ch) {
                case 0:
                    tmp[index] = xorStr;
                    index = 2;
                    strVal = "";
                    ch = 1;
                    break;
                case 1:
                    tmp[index] = xorStr;
                    index = 3;
                    strVal = "";
                    ch = 2;
                    break;
                case 2:
                    tmp[index] = xorStr;
                    index = 4;
                    strVal = "";
                    ch = 3;
                    break;
                case 3:
                    tmp[index] = xorStr;
                    index = 5;
                    strVal = "";
                    ch = 4;
                    break;
                case 4:
                    tmp[index] = xorStr;
                    index = 6;
                    strVal = "";
                    ch = 5;
                    break;
                case 5:
                    tmp[index] = xorStr;
                    index = 7;
                    strVal = "";
                    ch = 6;
                    break;
                case 6:
                    tmp[index] = xorStr;
                    index = 8;
                    strVal = "";
                    ch = 7;
                    break;
                case 7:
                    tmp[index] = xorStr;
                    index = 9;
                    strVal = "";
                    ch = 8;
                    break;
                case 8:
                    tmp[index] = xorStr;
                    index = 10;
                    strVal = "";
                    ch = 9;
                    break;
                case 9:
                    tmp[index] = xorStr;
                    index = 11;
                    strVal = "";
                    ch = 10;
                    break;
                case 10:
                    tmp[index] = xorStr;
                    index = 12;
                    strVal = "";
                    ch = 11;
                    break;
                case 11:
                    tmp[index] = xorStr;
                    index = 13;
                    strVal = "";
                    ch = 12;
                    break;
                case 12:
                    tmp[index] = xorStr;
                    index = 14;
                    strVal = "";
                    ch = 13;
                    break;
                case 13:
                    tmp[index] = xorStr;
                    index = 15;
                    strVal = "";
                    ch = 14;
                    break;
                case 14:
                    tmp[index] = xorStr;
                    index = 16;
                    strVal = "";
                    ch = 15;
                    break;
                case 15:
                    tmp[index] = xorStr;
                    index = 17;
                    strVal = "";
                    ch = 16;
                    break;
                case 16:
                    tmp[index] = xorStr;
                    index = 18;
                    strVal = "";
                    ch = 17;
                    break;
                case 17:
                    tmp[index] = xorStr;
                    index = 19;
                    strVal = "";
                    ch = 18;
                    break;
                case 18:
                    tmp[index] = xorStr;
                    index = 20;
                    strVal = "";
                    ch = 19;
                    break;
                case 19:
                    tmp[index] = xorStr;
                    index = 21;
                    strVal = "";
                    ch = 20;
                    break;
                case 20:
                    tmp[index] = xorStr;
                    index = 22;
                    strVal = "";
                    ch = 21;
                    break;
                case 21:
                    tmp[index] = xorStr;
                    index = 23;
                    strVal = "";
                    ch = 22;
                    break;
                case 22:
                    tmp[index] = xorStr;
                    index = 24;
                    strVal = "";
                    ch = 23;
                    break;
                case 23:
                    tmp[index] = xorStr;
                    index = 25;
                    strVal = "";
                    ch = 24;
                    break;
                case 24:
                    tmp[index] = xorStr;
                    index = 26;
                    strVal = "";
                    ch = 25;
                    break;
                case 25:
                    tmp[index] = xorStr;
                    index = 27;
                    strVal = "";
                    ch = 26;
                    break;
                case 26:
                    tmp[index] = xorStr;
                    index = 28;
                    strVal = "";
                    ch = 27;
                    break;
                case 27:
                    tmp[index] = xorStr;
                    index = 29;
                    strVal = "";
                    ch = 28;
                    break;
                case 28:
                    tmp[index] = xorStr;
                    index = 30;
                    strVal = "";
                    ch = 29;
                    break;
                case 29:
                    tmp[index] = xorStr;
                    index = 31;
                    strVal = "";
                    ch = 30;
                    break;
                case 30:
                    tmp[index] = xorStr;
                    index = 32;
                    strVal = "";
                    ch = 31;
                    break;
                case 31:
                    tmp[index] = xorStr;
                    index = 33;
                    strVal = "";
                    ch = 32;
                    break;
                case 32:
                    tmp[index] = xorStr;
                    index = 34;
                    strVal = "";
                    ch = 33;
                    break;
                case 33:
                    tmp[index] = xorStr;
                    index = 35;
                    strVal = "";
                    ch = 34;
                    break;
                case 34:
                    tmp[index] = xorStr;
                    index = 36;
                    strVal = "";
                    ch = 35;
                    break;
                // After slot 36, the full 37-entry array is saved as decodedTable, and tmp is
                // replaced by a fresh 12-entry array for the category labels, starting again at
                // index 0.
                case 35:
                    tmp[index] = xorStr;
                    decodedTable = tmp;
                    tmp = new String[12];
                    index = 0;
                    strVal = "";
                    ch = 36;
                    break;
                case 36:
                    tmp[index] = xorStr;
                    index = 1;
                    strVal = "";
                    ch = 37;
                    break;
                case 37:
                    tmp[index] = xorStr;
                    index = 2;
                    strVal = "";
                    ch = 38;
                    break;
                case 38:
                    tmp[index] = xorStr;
                    index = 3;
                    strVal = "";
                    ch = 39;
                    break;
                case 39:
                    tmp[index] = xorStr;
                    index = 4;
                    strVal = "";
                    ch = 40;
                    break;
                case 40:
                    tmp[index] = xorStr;
                    index = 5;
                    strVal = "";
                    ch = 41;
                    break;
                case 41:
                    tmp[index] = xorStr;
                    index = 6;
                    strVal = "";
                    ch = 42;
                    break;
                case 42:
                    tmp[index] = xorStr;
                    index = 7;
                    strVal = "";
                    ch = 43;
                    break;
                case 43:
                    tmp[index] = xorStr;
                    index = 8;
                    strVal = "";
                    ch = 44;
                    break;
                case 44:
                    tmp[index] = xorStr;
                    index = 9;
                    strVal = "";
                    ch = 45;
                    break;
                case 45:
                    tmp[index] = xorStr;
                    index = 10;
                    strVal = "";
                    ch = 46;
                    break;
                case 46:
                    tmp[index] = xorStr;
                    index = 11;
                    strVal = "";
                    ch = 47;
                    break;
                // Case 47 stores the last label, in slot 11, and leaves the loop. Cases 36 to 47
                // therefore fill exactly slots 0 to 11, one per bit position.
                case 47:
                    tmp[index] = xorStr;
                    break decodeLoop;
                default:
                    tmp[index] = xorStr;
                    index = 1;
                    strVal = "";
                    ch = 0;
            }
        }

        // Both tables are assigned only once the loop ends, so no method that uses them can run
        // before they are complete.
        stringTable = decodedTable;
        categoryNames = tmp;

        try {
            // The setting is read inside doPrivileged, so the lookup uses this class's own
            // permissions rather than those of its callers.
            debugProperty = (String)AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception e) {
            System.err.println(xorString(xorChars("")) + e.toString());
            debugProperty = null;
        }

        debugFile = xorString(xorChars(""));
        // When the whole setting equals the same keyword that loadOptions treats as all-on, one
        // extra line is printed at class load, ending with the package version from
        // getPackageVersion.
        if (stringTable[28].equalsIgnoreCase(debugProperty)) {
            System.out.println(xorString(xorChars("")) + getPackageVersion(xorString(xorChars(""))));
        }

    }
}
