/*
 * Wraps one Kerberos GSS context token (an AP_REQ, AP_REP or KRB_ERROR) and converts it to and
 * from its wire form: a two-byte token ID followed by the ASN.1 encoding. The mode given to each
 * constructor gates which operations are allowed. getTokenBytes needs mode 1 and emits bytes.
 * createContext needs mode 2 and turns a raw received payload into a new mode 3 token holding the
 * decoded structure. The accessors for flags, KRB-CRED and checksum need a mode 3 AP_REQ. For an
 * outgoing AP_REQ, buildChecksum and getTokenBytes assemble the authenticator checksum field, and
 * parseToken splits that field back into checksum, flags and delegated credentials on the
 * receiving side.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 *  Basic token and processing unit.  Used to encapsulate AP_REQ,
 *  AP_REP, and KRB_ERROR.
 */
class Krb5Token extends Krb5MechBase {
    public static final int CHECKSUM_TYPE = 0x8003; // Checksum type used in the authenticator
    /**
     * Size of the fixed part of the authenticator checksum field that parseToken reads: a 4-byte
     * length, a 16-byte bindings digest (CHECKSUM_LENGTH) and 4 bytes of flags, so 4 + 16 + 4 =
     * 24.
     */
    public static final int HEADER_LENGTH = 24;
    /**
     * These two-byte prefixes are written by getTokenBytes and matched with Arrays.equals in
     * createContext.
     */
    public static final byte[] AP_REQ_TOKEN_ID = { 01, 00 };
    public static final byte[] AP_REP_TOKEN_ID = { 02, 00 };
    public static final byte[] KRB_ERROR_TOKEN_ID = { 03, 00 };
    public static final int TOKEN_ID_LENGTH = 2;
    static final byte ZERO_BYTE2 = (byte) 0x00;
    public static final int CHECKSUM_LENGTH = 16; // Expected value of the checksum length field
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    /**
     * Holds the caller's array exactly as passed in; the constructor only reads from it to fill
     * payload.
     */
    private byte[] bytes = null;
    /**
     * Set by the constructors that take a structure or AP_REQ inputs; the raw-payload constructor
     * leaves it at STATE_NONE, so every state-checked accessor rejects such a token until
     * createContext produces a parsed one.
     */
    private int state = STATE_NONE;
    static final int STATE_NONE = 0;
    static final int STATE_REQ = 1;
    static final int STATE_REP = 2;
    static final int STATE_ERROR = 3;
    private APOptions apOptions = null;
    private int authSeqNumber = 0;
    private ChannelBindingHash channelBindings = null;
    /**
     * Filled only by parseToken, with the 16 bytes after the length field.
     */
    private byte[] checksum = null;
    private int contextFlags = 0;
    private KRBCred krbCred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    private byte[] payload = null;
    private EncryptionKey subKey = null;
    /**
     * Accepted values are 1, 2 and 3, and every constructor checks this. No setter exists, so a
     * token's mode never changes after construction.
     */
    private int mode;

    /**
     * Built once when the class loads. Each throw site picks its message by a fixed index and
     * supplies its own arguments.
     */
    private static final String[] errorMessages;

    static {
	final String[] encoded = {
	    "", "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", "", ""
	};
	// Each entry is decoded once into the array, so later lookups are plain array reads.
	final String[] s = new String[encoded.length];
	for (int n = 0; n < encoded.length; n++)
	    s[n] = decode(encoded[n]);
	errorMessages = s;
    }

    /**
     *  Reverses the XOR obfuscation applied to the message strings.
     */
    private static String decode(String text) {
	char[] chars = text.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    // The key is chosen by the character's position modulo 5. For example, index 7 gives 7 % 5
	    // = 2 and key 121. Applying the same XOR a second time restores the input.
	    switch (i % 5) {
	    case 0:
		key = 50;
		break;
	    case 1:
		key = 127;
		break;
	    case 2:
		key = 121;
		break;
	    case 3:
		key = 95;
		break;
	    default:
		key = 65;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	// Interning makes equal decoded messages share one String instance.
	return new String(chars).intern();
    }

    /**
     *  Wraps an AP_REP that is to be sent.
     *  @param apRep The AP_REP to send.
     */
    Krb5Token(int mode, APRep apRep) throws GSSException {
	// An out-of-range mode is reported through throwGSSException with the bad value as the message
	// argument. Only valid values are stored.
	if (mode != 1 && mode != 2 && mode != 3)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});
	else
	    this.mode = mode;

	this.apRep = apRep;
	this.state = STATE_REP;
    }

    /**
     *  Wraps a KRB_ERROR that is to be sent.
     *  @param krbError The KRB_ERROR to send.
     */
    Krb5Token(int mode, KRBError krbError) throws GSSException {
	if (mode != 1 && mode != 2 && mode != 3)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});
	else
	    this.mode = mode;

	this.krbError = krbError;
	this.state = STATE_ERROR;
    }

    /**
     *  Wraps a received token.
     *  @param payload The payload as a byte[], to be used
     *  to build AP_REQ, AP_REP, or KRB_ERROR
     */
    Krb5Token(int mode, byte[] payload, int offset, int len) throws GSSException {
	if (mode != 1 && mode != 2 && mode != 3)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});
	else
	    this.mode = mode;

	this.bytes = payload;
	// Copies bytes[offset, offset + len) so later parsing is independent of the caller's offset. A
	// range past the array end fails here with an unchecked exception.
	this.payload = new byte[len];
	System.arraycopy(bytes, offset, this.payload, 0, len);
    }

    /**
     *  Prepares an AP_REQ to be built from the given credentials.
     *  @param options The AP-Options.
     *  @param credentials The client credentials.
     *  @param authSeqNumber The authenticator sequence number.
     *  @param channelBindings The channel bindings hash
     *  @param contextFlags The context flags.
     *  @param krbCred The KRB-CRED credential.
     *  @param subKey The subkey, may be null
     */
    Krb5Token(int mode, APOptions options, Credentials credentials, int authSeqNumber, ChannelBindingHash channelBindings, int contextFlags, KRBCred krbCred, EncryptionKey subKey) throws GSSException {
	if (mode != 1 && mode != 2 && mode != 3)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});
	else
	    this.mode = mode;

	// Only the inputs are stored here. The authenticator and APReq are built lazily in
	// getTokenBytes, which requires mode 1.
	this.state = STATE_REQ;
	this.apOptions = options;
	this.credentials = credentials;
	this.authSeqNumber = authSeqNumber;
	this.channelBindings = channelBindings;
	this.contextFlags = contextFlags;
	this.krbCred = krbCred;
	this.subKey = subKey;
    }

    /**
     *  Wraps a received AP_REQ.
     *  @param apReq The AP_REQ.
     */
    Krb5Token(int mode, APReq apReq) throws GSSException {
	if (mode != 1 && mode != 2 && mode != 3)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});
	else
	    this.mode = mode;

	this.apReq = apReq;
	this.state = STATE_REQ;
    }

    /**
     *  Checks the ID in the first two bytes of the payload to determine
     *  if it is AP_REQ, AP_REP, or KRB_ERROR, and constructs the
     *  corresponding form from the rest of the payload.
     *  @return A new token wrapping the parsed structure.
     *  @throws GSSException Thrown if unable to parse token.
     */
    @Override
    Krb5MechBase createContext() throws GSSException {
	// Only raw received tokens (mode 2) can be parsed. The token returned always has mode 3, so it
	// cannot itself be re-encoded with getTokenBytes.
	if (mode != 2)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});

	try {
	    byte id[] = new byte[TOKEN_ID_LENGTH];
	    System.arraycopy(payload, 0, id, 0, id.length);
	    // For a payload of n bytes the ASN.1 part has n - 2 bytes. A payload shorter than two
	    // bytes fails in the copy above and is reported through the generic Exception branch.
	    byte[] args = new byte[payload.length - id.length];
	    System.arraycopy(payload, id.length, args, 0, args.length);

	    // Only the ID selects the decoder. Each of APReq, APRep and KRBError parses args itself,
	    // and its KrbException is mapped below with its return code kept.
	    if (Arrays.equals(id, AP_REQ_TOKEN_ID)) {
		return new Krb5Token(3, new APReq(args));
	    } else if (Arrays.equals(id, AP_REP_TOKEN_ID)) {
		return new Krb5Token(3, new APRep(args));
	    } else if (Arrays.equals(id, KRB_ERROR_TOKEN_ID)) {
		return new Krb5Token(3, new KRBError(args));
	    } else {
		// The unknown ID is reported as the two byte values joined as decimal text; for example,
		// bytes 4 and 0 give "40".
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[5], new String[] {Byte.toString(id[0]) + Byte.toString(id[1])});
	    }
	} catch (GSSException gssEx) {
	    throw gssEx;
	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), errorMessages[4], new String[] {e.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[3], new String[] {e.toString()});
	}

	// Reached only if the throw helper returns instead of throwing.
	return null;
    }

    /**
     *  Returns this instance as a byte[] that can be sent over
     *  the wire.
     *  @throws GSSException Thrown if state is wrong, or if we can't
     *  build the internal ASN.1 structure, or unable to convert
     *  this instance into a byte[].
     */
    @Override
    byte[] getTokenBytes() throws GSSException {
	// Only tokens built for sending (mode 1) can be serialised.
	if (mode != 1)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[0], new Integer[] {new Integer(mode)});

	try {
	    byte[] id = null;
	    byte[] asnEncoding = null;

	    if (state == STATE_REQ) {
		id = AP_REQ_TOKEN_ID;

		// A prebuilt or previously built APReq is reused, so repeated calls return the same
		// encoding rather than a fresh authenticator.
		if (apReq != null) {
		    asnEncoding = apReq.asn1Encode();
		} else {
		    // The checksum field depends on channelBindings, contextFlags and krbCred, so those
		    // must be final before the first call.
		    byte[] checksum = buildChecksum();
		    KerberosTime ctime = new KerberosTime(true);
		    // The realm is taken from the client principal, then from the configured default
		    // realm, and finally from the server principal. Failures reading the default are
		    // swallowed so the server realm can still be tried.
		    Realm realm = credentials.getClient().getRealm();

		    int seq = authSeqNumber;

		    if (realm == null) {
			try {
			    String defaultRealm = Config.getInstance().getDefaultRealm();
			    realm = new Realm(defaultRealm);
			} catch (RealmException e) {
			} catch (KrbException e) {
			}

			if (realm == null)
			    realm = credentials.getServer().getRealm();
		    }

		    // The sequence number is authSeqNumber, the client time supplies both the timestamp
		    // and its microseconds, and the checksum is tagged with CHECKSUM_TYPE.
		    this.authenticator = new Authenticator(realm, credentials.getClient(), new Checksum(checksum, CHECKSUM_TYPE), ctime.getMicroSeconds(), ctime,
			    subKey, // may be null
			    new Integer(seq), null);

		    EncryptedData encAuth = null;

		    // The authenticator is encrypted under the ticket's session key, and the resulting
		    // APReq is cached in apReq for later calls.
		    EncryptionKey ek = credentials.getSessionKey();
		    if (EncryptedData.isDesEncType(ek.getEType())) {
			encAuth = new EncryptedData(ek, authenticator.asn1Encode(), 11);
		    } else {
			encAuth = new EncryptedData(ek, authenticator.asn1Encode(), 11);
		    }

		    this.apReq = new APReq(apOptions, credentials.getTicket(), encAuth);

		    asnEncoding = this.apReq.asn1Encode();
		}
	    } else if (state == STATE_REP && apRep != null) {
		id = AP_REP_TOKEN_ID;
		asnEncoding = apRep.asn1Encode();
	    } else if (state == STATE_ERROR && krbError != null) {
		id = KRB_ERROR_TOKEN_ID;
		asnEncoding = krbError.asn1Encode();
	    } else {
		I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[9], new Integer[] {new Integer(state)});
	    }

	    // Output is the two-byte ID followed directly by the ASN.1 bytes; for example, an AP_REP
	    // becomes 02 00 and then its encoding.
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    buffer.write(id, 0, id.length);
	    buffer.write(asnEncoding, 0, asnEncoding.length);

	    return buffer.toByteArray();
	} catch (GSSException gssEx) {
	    throw gssEx;
	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), errorMessages[8], new String[] {e.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[7], new String[] {e.toString()});
	}

	return null;
    }

    int getState() {
	return state;
    }

    /**
     * Available only in STATE_REP. The mode is not checked, so both sent and parsed replies are
     * returned.
     */
    APRep getApRep() throws GSSException {
	if (state == STATE_REP)
	    return apRep;

	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[10], new Integer[] {new Integer(state)});
	return null;
    }

    APReq getApReq() throws GSSException {
	if (state == STATE_REQ)
	    return apReq;

	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[11], new Integer[] {new Integer(state)});
	return null;
    }

    KRBError getKrbError() throws GSSException {
	if (state == STATE_ERROR)
	    return krbError;

	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[12], new Integer[] {new Integer(state)});
	return null;
    }

    /**
     * Always reports UNAVAILABLE; the byte[] return type only lets callers return its result.
     */
    byte[] unsupportedOperation() throws GSSException {
	I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[20], new String[] {errorMessages[21]});
	return null;
    }

    /**
     *  This method constructs a byte[] of the authenticator checksum field.
     *  @return A byte[] of the above fields.
     */
    private byte[] buildChecksum() throws GSSException {
	try {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    // This length field holds CHECKSUM_LENGTH (16), the size of the bindings digest that
	    // follows, and parseToken rejects any other value.
	    byte checksumLen[] = intToBytes(CHECKSUM_LENGTH);

	    // Write the Lgth field
	    buffer.write(checksumLen, 0, checksumLen.length);

	    // Write the Bnd field
	    byte channelBindings[] = null;
	    // Without channel bindings, ChannelBindingHash.zeroDigest() stands in for the digest.
	    // Otherwise the bindings are encoded before the digest is computed.
	    if (this.channelBindings == null) {
		channelBindings = ChannelBindingHash.zeroDigest();
	    } else {
		this.channelBindings.encodeBindings();
		channelBindings = this.channelBindings.computeDigest();
	    }
	    buffer.write(channelBindings, 0, channelBindings.length);

	    // Write the Flags field
	    byte flags[] = intToBytes(contextFlags);
	    buffer.write(flags, 0, flags.length);

	    // Write Deleg info (all KRBCred info)
	    if (krbCred != null) {
		// Write the delegation option marker
		byte[] krbCredIdentifier = intToBytesLen((1), 2);
		// Delegation is marked by a 2-byte value of 1 and a 2-byte length, then the encoded
		// KRB-CRED. parseToken skips the marker and checks the length against the remaining bytes.
		buffer.write(krbCredIdentifier, 0, krbCredIdentifier.length);

		// Write KRB_CRED token length
		byte[] credBytes = krbCred.asn1Encode();
		// Only two bytes carry the length, so the encoding of credBytes must fit in that field.
		byte[] krbCredLen = intToBytesLen(credBytes.length, 2);
		buffer.write(krbCredLen, 0, 2);

		// Actual struct
		buffer.write(credBytes, 0, credBytes.length);
	    }

	    return buffer.toByteArray();
	} catch (GSSException e) {
	    throw e;
	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), errorMessages[1], new String[] {e.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[2], new String[] {e.toString()});
	}

	return null;
    }

    /**
     *  @throws GSSException If easy to detect problems w/token format.
     */
    void parseToken(byte[] data) throws GSSException {
	// Token too short to hold the header
	if (data.length < HEADER_LENGTH) {
	    // The minimum is 24 bytes; a shorter token is rejected before any field is read.
	    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[17], new Integer[] {new Integer(data.length), new Integer(HEADER_LENGTH)});
	}

	try {
	    int offset = 0;
	    byte[] toInt = null;
	    int len;

	    // The length is read from the start of data itself, the first of its 4 bytes.
	    toInt = data;
	    len = readIntLE(toInt);
	    offset = offset + 4;

	    // Any value other than 16 makes the field layout unknown, so parsing stops with
	    // DEFECTIVE_TOKEN.
	    if (len != CHECKSUM_LENGTH) {
		throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[16] + len + errorMessages[15] + CHECKSUM_LENGTH);
	    }

	    checksum = new byte[len];
	    System.arraycopy(data, offset, checksum, 0, checksum.length);
	    len = checksum.length;
	    offset = offset + len;

	    // Flags occupy offsets 20 to 23, and afterwards the offset is 24.
	    toInt = new byte[4];
	    System.arraycopy(data, offset, toInt, 0, toInt.length);
	    contextFlags = readIntLE(toInt);
	    len = 4;
	    offset = offset + len;

	    // Exactly 24 bytes means no delegation; krbCred keeps its prior value.
	    if (data.length == HEADER_LENGTH)
		return;

	    // A delegation section needs at least 4 more bytes, 2 for the marker and 2 for the length.
	    if (data.length < (HEADER_LENGTH + 4)) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[19], new Integer[] {new Integer(data.length), new Integer(HEADER_LENGTH + 4)});
	    }

	    // The 2-byte option marker is skipped without being checked, so the offset moves from 24
	    // to 26.
	    len = 2;
	    offset = offset + len;

	    toInt = new byte[2];
	    System.arraycopy(data, offset, toInt, 0, toInt.length);
	    len = readIntLEAt(toInt, 2);
	    offset = offset + 2;

	    // The KRB-CRED must fill the rest exactly. For example, a 128-byte field needs len = 128 -
	    // 24 - 4 = 100, which starts at offset 28.
	    if (len != data.length - HEADER_LENGTH - 4) {
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[14], new Integer[] {new Integer(len), new Integer(data.length - HEADER_LENGTH - 4)});
	    }

	    byte[] krbCredBytes = new byte[len];
	    System.arraycopy(data, offset, krbCredBytes, 0, krbCredBytes.length);
	    // The decoded credentials become available through getKrbCred once this token is a mode 3
	    // AP_REQ.
	    this.krbCred = new KRBCred(krbCredBytes);

	} catch (GSSException e) {
	    throw e;
	} catch (KrbException e) {
	    I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), errorMessages[13], new String[] {e.toString()});
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[18], new String[] {e.toString()});
	}
    }

    /**
     * Set only when getTokenBytes builds the AP_REQ itself. A received AP_REQ returns null here.
     */
    Authenticator getAuthenticator() throws GSSException {
	if (state != STATE_REQ)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[11], new Integer[] {new Integer(state)});

	return authenticator;
    }

    int getContextFlags() throws GSSException {
	// These values come from parseToken. On a mode 3 AP_REQ where parseToken was never called, the
	// defaults (0 or null) are returned.
	if (state != STATE_REQ || mode != 3)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[6], new Integer[] {new Integer(state), new Integer(mode)});

	return this.contextFlags;
    }

    KRBCred getKrbCred() throws GSSException {
	if (state != STATE_REQ || mode != 3)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[6], new Integer[] {new Integer(state), new Integer(mode)});

	return this.krbCred;
    }

    byte[] getChecksum() throws GSSException {
	if (state != STATE_REQ || mode != 3)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[6], new Integer[] {new Integer(state), new Integer(mode)});

	return checksum;
    }

}
