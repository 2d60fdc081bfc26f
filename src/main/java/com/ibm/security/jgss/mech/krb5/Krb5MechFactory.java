/*
 * Creates Kerberos name elements, credentials and contexts for the GSS layer, and rejects name or
 * credential objects that are not its own Kerberos classes with a GSSException.
 * getCredentialElement turns a foreign name into a Kerberos name, clears one reserved service name
 * so that the credential picks its own, and then checks ServicePermissions for the requested
 * usage. Those checks run only when getSecurityManager returns a manager, which it does only in
 * subject-creds-only mode. The caller given to the constructor is passed into every credential,
 * and the provider is always null.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public final class Krb5MechFactory implements MechanismFactory {

	private static final Oid krb5Oid;

	/**
	 * Passed unchanged into each Krb5Credential this factory builds.
	 */
	private final GSSCaller caller;
	private static final String[] strings;
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			/* XOR each character with a repeating five-character key */
			while (index < chars.length) {
				char key;
				switch (index % 5) {
				case 0:
					key = '[';
					break;

				case 1:
					key = '\025';
					break;

				case 2:
					key = '\025';
					break;

				case 3:
					key = '\016';
					break;

				default:
					key = '\004';
					break;
				}

				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		// Set after the string table, from the mechanism constant in GSSManagerImpl.
		krb5Oid = GSSManagerImpl.MECH_TYPE_KRB5;
	}
	public Krb5MechFactory(GSSCaller caller) {
		this.caller = caller;
	}

	static Provider getNullProvider() {
		return null;
	}

	static Oid getKrb5Oid() {
		return krb5Oid;
	}

	@Override
	public Oid getMechanismOid() {
		return getKrb5Oid();
	}

	@Override
	public Provider getProvider() {
		return getNullProvider();
	}

	@Override
	public Oid[] getNameTypes() {
		return Krb5NameElement.getSupportedNameTypes();
	}

	@Override
	public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
			int acceptLifetime, int usage) throws GSSException {

		// Parses the name again from its string form and name type, so that the Krb5NameElement
		// casts below succeed.
		if (name != null && !(name instanceof Krb5NameElement)) {
			/* Convert the name to KRB5 type */
			name = getNameElement(name.toString(), name.getStringNameType());
		}

		if (name != null) {

			String nameStr = name.toString();

			int index = nameStr.indexOf('@');
			// For example, "svc@REALM" is compared as "svc"; index > 0 means a name that starts
			// with '@' is compared whole.
			if (index > 0) { // compare the name without its realm
				nameStr = nameStr.substring(0, index);
			}

			// A match is treated as if no name were given: the credential chooses its own name,
			// and the permission checks receive null as the original name.
			if (nameStr.equals(strings[2])) {
				name = null;
			}
		}

		Krb5Credential cred = new Krb5Credential(caller,
				(Krb5NameElement) name, initLifetime, acceptLifetime, usage);

		// With no security manager the credential is returned without any permission check.
		SecurityManager security = getSecurityManager();
		if (security == null) {
			return cred;
		}

		// The checks use the name the credential resolved, which is filled in even when the
		// requested name was null.
		Krb5NameElement realName = (Krb5NameElement) cred.getName();

		switch (usage) {
		case GSSCredential.INITIATE_ONLY:

			checkInitiatePermission(security, realName,
					(Krb5NameElement) name);

			break;
		case GSSCredential.ACCEPT_ONLY:

			checkAcceptPermission(security, realName,
					(Krb5NameElement) name);

			break;

		// Any other usage value, such as initiate-and-accept, needs both the initiate and the
		// accept permission.
		default:

			checkInitiatePermission(security, realName,
					(Krb5NameElement) name);

			checkAcceptPermission(security, realName,
					(Krb5NameElement) name);

			break;
		}

		return cred;
	}

	@Override
	public GSSNameSpi getNameElement(String name, Oid nameType)
	throws GSSException {
		return new Krb5NameElement(name, nameType);
	}

	@Override
	public GSSNameSpi getNameElement(byte[] name, Oid nameType)
	throws GSSException {
		return new Krb5NameElement(name, nameType);
	}

	@Override
	public GSSContextSpi getMechanismContext(GSSNameSpi peer,
			GSSCredentialSpi myInitiatorCred, int lifetime)
	throws GSSException {

		// The peer checks come before the casts when the context is built; a null initiator
		// credential passes and reaches the context as null.
		if (peer == null)
			I18NException.throwGSSException(
					GSSException.BAD_NAME,
					0,
					strings[4]);

		if (!(peer instanceof Krb5NameElement))
			I18NException.throwGSSException(
					GSSException.BAD_NAME,
					0,
					strings[5]);

		if (myInitiatorCred != null
				&& !(myInitiatorCred instanceof Krb5Credential))
			I18NException.throwGSSException(
					GSSException.NO_CRED,
					0,
					strings[3]);

		return new Krb5ContextImpl(
				(Krb5NameElement) peer,
				(Krb5Credential) myInitiatorCred,
				lifetime);
	}

	@Override
	public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
	throws GSSException {

		// Only a credential of another class is rejected; null is allowed through.
		if (myAcceptorCred != null
				&& !(myAcceptorCred instanceof Krb5Credential))
			I18NException.throwGSSException(
					GSSException.NO_CRED,
					0,
					strings[3]);

		return new Krb5ContextImpl(
				(Krb5Credential) myAcceptorCred);
	}

	@Override
	public GSSContextSpi getMechanismContext(
			GSSCredentialSpi myAcceptorCred, GSSContext importedGSSContext)
	throws GSSException {

		// Same credential rule as the acceptor overload above, with the imported context passed on
		// as given.
		if (myAcceptorCred != null
				&& !(myAcceptorCred instanceof Krb5Credential))
			I18NException.throwGSSException(
					GSSException.NO_CRED,
					0,
					strings[3]);

		return new Krb5ContextImpl(
				(Krb5Credential) myAcceptorCred,
				importedGSSContext);
	}

	@Override
	public GSSContextSpi getMechanismContext(byte[] exportedMechCtx)
	throws GSSException {
		// The exported bytes are passed to the context constructor without any check here.
		return new Krb5ContextImpl(exportedMechCtx);
	}

	/**
	 * Returns null outside subject-creds-only mode, which turns off every permission check in this
	 * class.
	 */
	static SecurityManager getSecurityManager() {

		if (GSSManagerImpl.useSubjectCredsOnly())
			return System.getSecurityManager();

		return null;
	}

	private void checkInitiatePermission(
			SecurityManager security,
			Krb5NameElement realName,
			Krb5NameElement origName) {

		String realm = realName.getRealm();
		// Joins strings[7] with the resolved name's realm, and that realm appears twice.
		String tgtServer = strings[7] + realm + "" + realm;

		ServicePermission perm = new ServicePermission(tgtServer,
				strings[6]);
		/* throws exception on failure */
		security.checkPermission(perm);
	}

	private void checkAcceptPermission(
			SecurityManager security,
			Krb5NameElement realName,
			Krb5NameElement origName) {

		// The permission names the resolved principal's full string form, realm included.
		ServicePermission perm = new ServicePermission(realName.toString(),
				strings[0]);

		try {
			security.checkPermission(perm);
		} catch (SecurityException e1) {

			/*
			 * If the original name was specified, rethrow the failure.
			 * Otherwise report the missing permission on the real name.
			 */
			if (origName != null) {
				throw e1; /* rethrow exception */
			}

			// Drops e1, so the new localized SecurityException does not carry the original
			// message.
			I18NException.throwSecurityException(strings[1]);
		}
	}
}
