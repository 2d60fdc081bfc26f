/*
 * Implements the Kerberos mechanism's GSS name, turning an application string, an encoded byte
 * string, an exported-name token or an existing PrincipalName into a Kerberos principal, and
 * exporting it back as a length-prefixed token. String names go through initName, which validates
 * the name type and then calls resolveName. For host-based services, resolveName calls
 * qualifyHostName to normalize the host, picks a realm, checks realm permission and builds the
 * PrincipalName. Static initialization runs in text order: the first static block fills the string
 * table used for charset names, debug prefixes and error keys. The second builds
 * krb5PrincipalNameOid from that table, and supportedNameTypes then includes that OID.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement implements GSSNameSpi {

    /**
     * Null here is treated as an uninitialized name by equals, export, toString and getRealm.
     */
    private PrincipalName principalName = null;
    private Debug debug = new Debug();
    
    // The name type used to create this name element.
    // Null for names built from a principal or from an exported name.
    private Oid nameType = null;


    public Provider getProvider() {
	return Krb5MechFactory.getNullProvider();
    }


    /**
     * Two names match only when both are Kerberos elements, neither is anonymous, both have
     * principals, and the principals are equal, so an anonymous name is unequal even to itself.
     */
    public boolean equals(GSSNameSpi name) throws GSSException {
	if (name == null)
	    return false;

	if (!(name instanceof Krb5NameElement))
	    return false;

	if (isAnonymousName() || name.isAnonymousName())
	    return false;

	Krb5NameElement krb5Name = (Krb5NameElement) name;

	// Can two uninitialized names be compared ? currently not allowed.
	if (principalName == null || krb5Name.principalName == null)
	    return false;

	return (principalName.equals(krb5Name.principalName));
    }

    /**
     * Static and shared, set by the static initializer and reassigned on every export call before
     * it is used.
     */
    private static Charset charset;

    /**
     * Token layout is a 4-byte big-endian length followed by the principal string's bytes, which
     * importExportName reads back; a 10-byte name gives 00 00 00 0A and then the 10 bytes. An
     * uninitialized name exports as an empty array rather than failing.
     */
    public byte[] export() throws GSSException  {
	if (principalName == null) {
	    return new byte[0];
	}

	try {
	    String str_pname = principalName.toString();
	    if (com.ibm.security.krb5.internal.util.GeneralString.getAltCharset() == true) {
		charset = Charset.forName(strings[4]);
	    }
	    else {
		charset = Charset.forName(strings[22]);
	    }
	    byte[] byte_array = str_pname.getBytes(charset);
	    int len = byte_array.length;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    // Bytes go out most-significant first; len 300 (0x12C) writes 0x00, 0x00, 0x01, 0x2C.
	    bos.write ((len >>> 24) & 0xFF);
	    bos.write ((len >>> 16) & 0xFF);
	    bos.write ((len >>> 8) & 0xFF);
	    bos.write ((len >>> 0) & 0xFF);

	    bos.write (byte_array, 0, len);
	    byte[] tok = bos.toByteArray();

	    return tok;
	}
	catch (Exception e) {
	    String[] msgArgs = new String[1];
	    msgArgs[0] = e.toString();
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		strings[21] , msgArgs);
	}
	return null;
    }


    public Oid getMechanism() {
	return Krb5MechFactory.getKrb5Oid();
    }


    /**
     * Returns null for an uninitialized name rather than an empty string.
     */
    public String toString() {
	if (principalName != null) {
	    return principalName.toString();
	}
	return null;
    }


    /**
     * Anonymity comes only from the name type given at creation; names built from a PrincipalName
     * or an exported token have a null nameType and are never anonymous.
     */
    public boolean isAnonymousName() {
	if (nameType != null && nameType.equals(GSSName.NT_ANONYMOUS))
		return true;
	else
		return false;
    }


    static Oid[] getSupportedNameTypes() {
	return supportedNameTypes;
    }

    /**
     * Inverse of export: needs at least 4 header bytes, reads the big-endian length, and rejects a
     * negative length or one that runs past the array; trailing bytes after the name are ignored,
     * so {0,0,0,3,'a','b','c','x'} yields "abc".
     */
    private PrincipalName importExportName(byte[] byte_array)
			throws GSSException {

	// Check if length is enough to store 4 bytes.
	// Read in the first four bytes to find the name length.
	int index = 0;
	if (byte_array.length < index + 4) {
		Integer[] msgArgs = new Integer[1];
		msgArgs[0] = new Integer(byte_array.length);
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			strings[29], msgArgs);
	}

	// Masking with 0xFF stops sign extension of each byte; a first byte of 0x80 or more makes len
	// negative, which the next check rejects.
	int len = (((byte_array[index++] & 0xFF) << 24) + ((byte_array[index++] & 0xFF) << 16) +
			((byte_array[index++] & 0xFF) << 8) + ((byte_array[index++] & 0xFF) << 0));

	// Extract out the name, given the length
	if (len < 0 || byte_array.length < index + len) {
		Integer[] msgArgs = new Integer[1];
		msgArgs[0] = new Integer(byte_array.length);
		I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			strings[29], msgArgs);
	}

	byte[] name_array = new byte[len];
	System.arraycopy(byte_array, index, name_array, 0, len);

	PrincipalName new_pname = null;
	String str_pname = null;

	// If the chosen charset is unsupported, decoding falls back to the platform default charset.
	try {
	    if (com.ibm.security.krb5.internal.util.GeneralString.getAltCharset() == true) {
		str_pname = new String(name_array, strings[4]);
	    }
	    else {
		str_pname = new String(name_array, strings[3]);
	    }
	}
	catch (Exception e) {
	    str_pname = new String(name_array);
	}
	debug.out(5, strings[30] + str_pname);

	// A KrbException keeps its Kerberos return code as the minor status; any other exception
	// reports 0.
	try {
	    new_pname = new PrincipalName(str_pname);
	}
	catch (KrbException kerr) {
	    String[] msgArgs = new String[1];
	    msgArgs[0] = kerr.toString();
	    I18NException.throwGSSException(GSSException.BAD_NAME,
		kerr.returnCode(), strings[16] , msgArgs);
	}
	catch (Exception e) {
	    String[] msgArgs = new String[1];
	    msgArgs[0] = e.toString();
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		strings[9], msgArgs);

	}
	return new_pname;
    }

    /**
     * A null name type defaults to NT_USER_NAME, and a non-null type must appear in
     * supportedNameTypes; the effective type is stored so isAnonymousName and getStringNameType
     * report it.
     */
    private void initName(String appName, Oid nameType)
		throws GSSException {

	if (appName == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		strings[1] );
	}
	if (nameType == null)
	    nameType = GSSName.NT_USER_NAME;
	else {
	    // Check to see that the passed in nameType is supported.
	    if (!nameType.containedIn(getSupportedNameTypes())) {
		String[] msgArgs = new String[1];
		msgArgs[0] = nameType.toString();
		I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
			0, strings[2] , msgArgs);
	    }
	}
	this.nameType = nameType;
	// Get the principal name
	resolveName(appName, nameType);
    }


    Krb5NameElement(String appName, Oid inputNameType)
	throws GSSException {
	initName(appName, inputNameType);
    }


    // Initialize name from bytes; an exported name is imported directly.
    Krb5NameElement(byte[] byte_array, Oid nameType)
	throws GSSException {

	if (byte_array == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		strings[1] );
	}

	// Only NT_EXPORT_NAME skips string decoding, and on that path nameType stays null; every other
	// type, including null, is decoded to text and handled like the string constructor.
	if (nameType != null) {
	    if (nameType.equals(GSSName.NT_EXPORT_NAME)) {
		this.principalName = importExportName(byte_array);
		return;
	    }
	    // else fallthru
	}

	// At this point, the byte array should contain an
	// encoded string for the name.
	String appName = null;
	try {
		if (com.ibm.security.krb5.internal.util.GeneralString.getAltCharset() == true) {
			appName = new String(byte_array, strings[4]);
		}
		else {
			appName = new String(byte_array, strings[3]);
		}
	}
	catch (UnsupportedEncodingException uee) {
		// Fall back to the platform default charset
		appName = new String(byte_array);
	}
	initName(appName, nameType);
    }


    /**
     * Wraps an existing principal without realm resolution or permission checks; nameType stays
     * null.
     */
    Krb5NameElement(PrincipalName principalName)
						throws GSSException {
	if (principalName == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		strings[1] );
	}
	this.principalName = principalName;
    }


    /**
     * Host-based service names are qualified and converted to service/host form with a realm
     * attached, and user names without '@' get the default realm. Every type then has its realm
     * permission checked on resolvedName before the final PrincipalName is built from appName.
     */
    private void resolveName(String appName, Oid nameType)
						throws GSSException {

	String realmName = null;
	String resolvedName = appName;

	if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ||
			nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

		debug.out(5,
			strings[13] + appName);

		appName = qualifyHostName(appName);

		debug.out(5,
			strings[6] + appName);

		int ndx;
		if ((ndx = appName.indexOf('@')) == -1) {
		    String argType = strings[12];
		    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			strings[18], new String[] {argType, appName});
		}

		// resolvedName swaps '@' for '/', giving the service/host principal form.
		resolvedName = appName.replace('@','/');

		String hostName = appName.substring(ndx+1);
		// A ":port" suffix is stripped only from the host used for realm lookup; resolvedName
		// keeps it, and ndx > 0 leaves a leading ':' in place.
		if ((ndx = hostName.lastIndexOf(':')) > 0) {
			hostName = hostName.substring(0, ndx);
		}

		debug.out(5,
			strings[15] +
			hostName);

		Config cfg = null;
		try {
		    cfg = Config.getInstance();
		} catch (KrbException kerr) {
		    String[] msgArgs = new String[1];
		    msgArgs[0] = kerr.toString();
		    I18NException.throwGSSException(GSSException.FAILURE, 0,
			strings[8] , msgArgs);
		}

		// Realm lookup order: a host entry in the Kerberos configuration, then the default realm,
		// then the host's own domain upper-cased.
		realmName = cfg.getDefault(hostName,strings[14]);

		if (realmName == null)
			realmName = getDefaultRealm();

		if (realmName == null) { // attempt to acquire the realmName

			debug.out(5,
				strings[17]);

			int rN_ndx = -1;
			String defaultRealm = null;

			// For hostName "server.example.com", the substring from the first '.' is
			// ".example.com", which becomes "EXAMPLE.COM"; a host with no dot leaves realmName
			// null, and the name is rejected below.
			if ((rN_ndx = hostName.indexOf('.')) != -1) {
				defaultRealm = hostName.substring(rN_ndx);
			}

			if (defaultRealm != null) {
				debug.out(5,
					strings[10] + defaultRealm);

				if (realmName == null) {
					debug.out(5,
						strings[7]);

					realmName = defaultRealm.substring(1).toUpperCase();
				}
			}
		}
		if (realmName == null) {
		    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			strings[19], new String[] {resolvedName});
		}

		debug.out(5,
			strings[11] +
			realmName);

		appName = resolvedName + "" + realmName;
	} else if (nameType.equals(GSSName.NT_USER_NAME)) {
		// a user name without a realm gets the default realm
		String defaultRealm = getDefaultRealm();
		// Only a user name with no '@' gets the default realm appended; a name that already has
		// '@' is passed on unchanged.
		if (appName.indexOf('@') == -1 && defaultRealm != null) {
			appName = appName + "" + defaultRealm;
		}
	}

	// get the name type code
	int code = nameTypeCodeOf(nameType);

	// check the realm permission on the name without the appended realm
	try {
		// Permission is checked on resolvedName, which has no appended realm, so the PrincipalName
		// can deduce its realm and checkRealmPermission can act on it.
		checkRealmPermission(new PrincipalName(resolvedName, code));
	} catch (Exception ex) {
		I18NException.throwGSSException(GSSException.FAILURE, 0,
			strings[9], new String[] { ex.toString()});
	}

	// now generate PrincipalName using the full name
	try {
	    principalName = new PrincipalName(appName, code);
	}
	catch (KrbException kerr) {
	    String[] msgArgs = new String[1];
	    msgArgs[0] = kerr.toString();
	    I18NException.throwGSSException(GSSException.BAD_NAME,
		kerr.returnCode(), strings[16] , msgArgs);
	}
	catch (Exception e) {
	    String[] msgArgs = new String[1];
	    msgArgs[0] = e.toString();
	    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
		strings[9], msgArgs);
	}

	debug.out(5,
		strings[5] +
		principalName.toString() );

     }

     /**
      * Acts only when the realm was deduced, automatic realm deduction is off, and a security
      * manager is installed; a denied ServicePermission becomes a FAILURE GSSException, dropping
      * the SecurityException detail.
      */
     private void checkRealmPermission(PrincipalName pname)
	throws GSSException {

	if (pname.isRealmDeduced() && !Realm.AUTODEDUCEREALM) {
	    SecurityManager sm = System.getSecurityManager();
	    if (sm != null) {
		try {
		    sm.checkPermission(new ServicePermission(pname.getRealmString() + "",
			""));
		} catch (SecurityException ex) {
		    throw new GSSException(GSSException.FAILURE);
		}
	    }
	}
    }


    /**
     * Null for names built from a principal or an exported token.
     */
    public Oid getStringNameType() {
	return nameType;
    }


    /**
     * Reverse of nameTypeCodeOf; both principal and unknown codes map to NT_USER_NAME, and any
     * other code throws BAD_NAMETYPE.
     */
    private static Oid oidForNameType(int nameType) throws GSSException {

	Oid krb5Oid = null;

	switch (nameType) {

	    case PrincipalName.KRB_NT_PRINCIPAL:
	    case PrincipalName.KRB_NT_UNKNOWN:
		krb5Oid = GSSName.NT_USER_NAME;
		break;

	    case PrincipalName.KRB_NT_SRV_HST:
		krb5Oid = GSSName.NT_HOSTBASED_SERVICE;
		break;

	    default:
		I18NException.throwGSSException(
					GSSException.BAD_NAMETYPE, 0,
					strings[20],
					new Integer[] {new Integer (nameType)});
	}
	return krb5Oid;
    }

    /**
     * User-name and krb5 principal OIDs map to KRB_NT_PRINCIPAL, both host-based service OIDs to
     * KRB_NT_SRV_HST, and all other types to KRB_NT_UNKNOWN.
     */
    private static int nameTypeCodeOf(Oid oid) throws GSSException {

	int code = PrincipalName.KRB_NT_UNKNOWN;

	if (oid.equals(GSSName.NT_USER_NAME) || oid.equals(krb5PrincipalNameOid)) {
	    code = PrincipalName.KRB_NT_PRINCIPAL;

	} else if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
			oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {

	    code = PrincipalName.KRB_NT_SRV_HST;

	}
	return code;
    }


    private String qualifyHostName(String appName) throws GSSException {

	try {

	    // The host component of the name is used
	    // to get the kerberos realm name

	    String sep_str = new Character('@').toString();
	    String serviceName = null;
	    String hostName = null;
	    String name = null;
	    int ndx = appName.indexOf('@');

	    if (ndx == -1) { // no host given, use the local host
		hostName = InetAddress.getLocalHost().getHostName();

		serviceName = appName;
	    } else {
		if (appName.startsWith(sep_str) ||
				appName.endsWith(sep_str)) {
		    I18NException.throwGSSException(
			GSSException.BAD_NAME, 0,
			strings[27],
			new String[] { appName, sep_str });
		}

		// ndx is at least 1 here because a leading '@' was rejected just above, so charAt(ndx-1)
		// is in range.
		if (appName.charAt(ndx-1) == '\\') {
		    I18NException.throwGSSException(
			GSSException.BAD_NAME, 0,
			strings[25],
			new String[] { appName, sep_str });
		}

		// more than one "@"?
		if (appName.indexOf('@', ndx+1) != -1) {
		    I18NException.throwGSSException(GSSException.BAD_NAME, 0,
			strings[23],
			new String[] { appName, sep_str });
		}
		hostName = appName.substring(ndx+1);
		serviceName = appName.substring(0, ndx);
	    }

	    String addrName = null;

	    Config cfg = Config.getInstance();
	    boolean qualify = cfg.useDNS_Realm();

	    if (qualify) {
		// Resolve the host through its address to its canonical name.
		try {
			InetAddress addr =
			    InetAddress.getByName(hostName);
			// Looking up again by the numeric address makes getHostName do a reverse lookup
			// instead of returning the name given.
			addr = InetAddress.getByName(addr.getHostAddress());
			 addrName = addr.getHostName();

			debug.out(5,
				strings[24] +
				addrName);

		} catch (Exception ex1) {
			debug.out(5,
				strings[28]);
			addrName = null;
		}
	    }

	    hostName = (addrName == null)?hostName:addrName;

	    hostName = hostName.toLowerCase();

	    name = serviceName + sep_str + hostName;
	    return name;
	} catch (GSSException gsse) {  // just rethrow
		throw gsse;
	} catch (Exception ex) {
	    I18NException.throwGSSException(
		GSSException.FAILURE, 0,
		strings[26],
		new String[] { ex.toString()});
	}

	return null;

    }


    /**
     * Falls back to the configured default realm, and returns null if neither the principal nor
     * the configuration supplies one.
     */
    String getRealm() {

	String realm = null;

	if (principalName != null) {
	    realm = principalName.getRealmString();
	}

	if (realm == null) {
		realm = getDefaultRealm();
	}

	return realm;
    }


    PrincipalName getPrincipalName() {
	return principalName;
    }


    static String toPrincipalString(String name)
					throws GSSException {
	return parsePrincipal(name).toString();
    }


    /**
     * Always parses as a host-based service, so "svc@host" becomes a service/host principal with a
     * realm; a null name is replaced by the table entry strings[0].
     */
    static PrincipalName parsePrincipal(String name)
					throws GSSException {

	String qname = name;

	if (qname == null)
		qname = strings[0];

	Krb5NameElement krb5Name = new Krb5NameElement(qname, GSSName.NT_HOSTBASED_SERVICE);
	return krb5Name.getPrincipalName();
    }


    /**
     * Any configuration failure yields null instead of an exception, and callers treat null as
     * having no default realm.
     */
    static String getDefaultRealm() {

	Config cfg;

	try {
	    cfg = Config.getInstance();
	} catch (KrbException kerr) {
	    return null;
	}


	String realm = null;

	try {
	    realm = cfg.getDefaultRealm();
	} catch (KrbException kerr) {
	}

	return realm;
    }


    /**
     * Filled once by the static initializer below; the entries are used throughout as charset
     * names, debug prefixes and error keys.
     */
    private static final String[] strings = new String[32];

    /**
     * Changes only one-character input, XORing it with 0x1a; longer strings pass through
     * unchanged.
     */
    private static char[] xorToChars(String str) {

	char[] xorchars = str.toCharArray();

	// a single character gets an extra mask
	if (xorchars.length == 1) {
	    xorchars[0] = (char) (xorchars[0] ^ 0x1a);
	}
	return xorchars;
    }


    /**
     * XORs the array's characters in place with masks that repeat every five positions, then
     * interns the result; the caller's array is modified.
     */
    private static String xorToString(char[] keychars) {

	char[] ac = keychars;

	for (int i = 0; i < ac.length; ++i)
	{
		int mask1 = 0x0;

		switch (i % 5) {

		case 0:
			mask1 = 0x61;
			break;

		case 1:
			mask1 = 0x3f;
			break;

		case 2:
			mask1 = 0x7c;
			break;

		case 3:
			mask1 = 0x76;
			break;
		default:
			mask1 = 0x1a;
		}

		ac[i] = (char) (ac[i] ^ mask1);

	}
	String answer = new String(ac);

	return answer.intern();
    }

    static {
	// Runs as a state machine: i starts at -1, so the default branch fills slot 0, and each case k
	// fills slot k+1 and advances. Case 30 fills slot 31, sets charset and breaks out of the
	// switch, and the break after the switch then ends the loop.
	int i = -1;
	String s = "";
	while(true){
	    String tmp = xorToString(xorToChars(s));
	    switch(i){
		case 0:
			strings[1] = tmp;
		    	i = 1;
		    	s = "";
		    	continue;

		case 1:
			strings[2] = tmp;
		    	i = 2;
		    	s = "";
			continue;

		case 2:
			strings[3] = tmp;
		    	i = 3;
		    	s = "";
		    	continue;

		case 3:
			strings[4] = tmp;
		    	i = 4;
		    	s = "";
			continue;

		case 4:
			strings[5] = tmp;
		    	i = 5;
		    	s = "";
			continue;

		case 5:
			strings[6] = tmp;
		    	i = 6;
		    	s = "";
			continue;

		case 6:
			strings[7] = tmp;
		    	i = 7;
		    	s = "";
			continue;

		case 7:
			strings[8] = tmp;
		    	i = 8;
		    	s = "";
			continue;

		case 8:
			strings[9] = tmp;
		    	i = 9;
		    	s = "";
			continue;

		case 9:
			strings[10] = tmp;
		    	i = 10;
		    	s = "";
			continue;

		case 10:
			strings[11] = tmp;
		    	i = 11;
		    	s = "";
			continue;

		case 11:
			strings[12] = tmp;
		    	i = 12;
		    	s = "";
			continue;

		case 12:
			strings[13] = tmp;
			i = 13;
		    	s = "";
			continue;

		case 13:
			strings[14] = tmp;
			i = 14;
		    	s = "";
			continue;

		case 14:
			strings[15] = tmp;
			i = 15;
		    	s = "";
			continue;

		case 15:
			strings[16] = tmp;
			i = 16;
		    	s = "";
			continue;


		case 16:
			strings[17] = tmp;
			i = 17;
		    	s = "";
			continue;

		case 17:
			strings[18] = tmp;
			i = 18;
		    	s = "";
			continue;

		case 18:
			strings[19] = tmp;
			i = 19;
		    	s = "";
			continue;

		case 19:
			strings[20] = tmp;
			i = 20;
		    	s = "";
			continue;
		case 20:
			strings[21] = tmp;
			i = 21;
		    	s = "";
			continue;

		case 21:
			strings[22] = tmp;
			i = 22;
		    	s = "";
			continue;
		case 22:
			strings[23] = tmp;
			i = 23;
		    	s = "";
			continue;
		case 23:
			strings[24] = tmp;
			i = 24;
		    	s = "";
			continue;
		case 24:
			strings[25] = tmp;
			i = 25;
		    	s = "";
			continue;

		case 25:
			strings[26] = tmp;
			i = 26;
		    	s = "";
			continue;
		case 26:
			strings[27] = tmp;
			i = 27;
		    	s = "";
			continue;

		case 27:
			strings[28] = tmp;
			i = 28;
		    	s = "";
			continue;
		case 28:
			strings[29] = tmp;
			i = 29;
		    	s = "";
			continue;
		case 29:
			strings[30] = tmp;
			i = 30;
		    	s = "";
			continue;

		case 30:
			strings[31] = tmp;
			// strings[22] is already set here, having been filled by case 21.
			charset = Charset.forName(strings[22]);
			break;

		default:
		    strings[0] = tmp;
		    i = 0;
		    s = "";
		    continue;
	    }
	    break;
	}
    }

    /**
     * Must be assigned before supportedNameTypes is built; if Oid construction fails it stays null
     * and the failure is only logged.
     */
    private static Oid krb5PrincipalNameOid;

    static {
	try {
		krb5PrincipalNameOid = new Oid(strings[31]);
	}
	catch (Exception e) {
		new Debug().out(5,
			xorToString(xorToChars("")) + e);
	}
    }


    /**
     * Checked by initName through containedIn; its last entry is krb5PrincipalNameOid, which may
     * be null.
     */
    private static final Oid[] supportedNameTypes = {
	GSSName.NT_HOSTBASED_SERVICE,
	GSSName.NT_USER_NAME,
	GSSName.NT_MACHINE_UID_NAME,
	GSSName.NT_STRING_UID_NAME,
	GSSName.NT_EXPORT_NAME,
	GSSName.NT_ANONYMOUS,
	GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
	krb5PrincipalNameOid
    };

}
