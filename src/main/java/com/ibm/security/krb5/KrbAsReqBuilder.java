/*
 * Runs one AS exchange for a client. The work is done in action(): it chooses encryption types,
 * sends the request, and on a KRB-ERROR with code 25 sends it again with a pre-authentication key.
 * It then decrypts and validates the reply. Two modes share the fields: password mode derives keys
 * from the password and a salt, while keytab mode looks keys up in the keytab. key() tells the two
 * apart by whether keys is null. getCreds and getCCreds read the reply kept by the last send, so
 * they belong after action, and destroy wipes the secrets at the end.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ETypeInfo;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Gets a ticket from the AS exchange (RFC 4120 section 3.1) with a password or the keys
 * of a keytab: the request goes first without pre-authentication, and again with an
 * encrypted timestamp when the KDC answers KDC_ERR_PREAUTH_REQUIRED.
 */
public class KrbAsReqBuilder {

    private static final int[] DEFAULT_ETYPES = {18, 17, 16};

    private PrincipalName client;
    /**
     * Set only by the password constructor; keys is then null.
     */
    private char[] password;
    private EncryptionKey[] keys;
    /**
     * Starts as the client's salt and may be replaced by a salt the KDC sends back in its error;
     * it is unused in keytab mode.
     */
    private String salt;
    private KDCOptions options;
    private PrincipalName target;
    private HostAddresses addresses;
    private int[] eTypes;
    private KrbAsReq req;
    private ASRep rep;
    private Krb5Debug debug = new Krb5Debug();

    public KrbAsReqBuilder(PrincipalName client, char[] password) {
        this.client = client;
        this.password = password.clone();
        this.salt = client.getSalt();
    }

    public KrbAsReqBuilder(PrincipalName client, KeyTab keytab) {
        this.client = client;
        // Keys are looked up by the client's string form, and each one keeps its version so that
        // findKey can match it against the reply.
        KerberosKey[] kerberosKeys = keytab.getKeys(new KerberosPrincipal(client.toString()));
        keys = new EncryptionKey[kerberosKeys.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new EncryptionKey(kerberosKeys[i].getEncoded(), kerberosKeys[i].getKeyType(),
                                        kerberosKeys[i].getVersionNumber());
        }
    }

    public void setOptions(KDCOptions options) {
        this.options = options;
    }

    public void setTarget(PrincipalName target) {
        this.target = target;
    }

    public void setAddresses(HostAddresses addresses) {
        this.addresses = addresses;
    }

    public KrbAsReqBuilder action() throws KrbException, IOException {
        // the keytab's types, else the configured ones
        eTypes = keys == null ? null : Arrays.stream(keys).mapToInt(EncryptionKey::getEType).distinct().toArray();
        if (eTypes == null || eTypes.length == 0) {
            eTypes = Config.getInstance().defaultEtype("default_tkt_enctypes");
        }
        if (eTypes == null || eTypes.length == 0) {
            eTypes = DEFAULT_ETYPES;
        }

        KRBError error = send(null);
        // The request is retried only once; an error on the second send, or any other error code,
        // is thrown with the KRB-ERROR attached.
        if (error != null && error.errorCode == 25) {
            debug.out(Krb5Debug.AS, client + " pre-authentication");
            error = send(preauthKey(error.eData));
        }
        if (error != null) {
            throw new KrbException(error.errorCode, error);
        }

        // The reply's type and version choose the key; in password mode the version is ignored and
        // the key is derived again with the current salt.
        EncryptionKey key = key(rep.encPart.getEType(), rep.encPart.getKeyVersionNumber());
        byte[] plain = rep.encPart.decrypt(key, 3);
        // reset cuts away padding that a DES family type leaves after the DER value, so the parse
        // below sees only that value.
        rep.encKDCRepPart = new EncASRepPart(new DerValue(rep.encPart.reset(plain, true)));
        KdcReplyValidator.validate(req.getAsReq(), rep);
        return this;
    }

    // the reply, or the KRB-ERROR the KDC sent instead
    private KRBError send(EncryptionKey preauthKey) throws KrbException, IOException {
        // The request is rebuilt on every send, so req is always the request answered by rep when
        // action validates it.
        req = new KrbAsReq(preauthKey, options, client, target, null, null, null, eTypes, addresses);
        byte[] reply = KdcComm.send(client.getRealmString(), req.encodeAsReq());
        try {
            rep = new ASRep(new DerValue(reply));
            return null;
        } catch (Asn1Exception e) {
            // Any reply that does not parse as an AS-REP is read as a KRB-ERROR; if that parse
            // fails too, its exception propagates.
            return new KRBError(reply);
        }
    }

    // The key for the encrypted timestamp: for a password, of the type and salt of the
    // first ETYPE-INFO2 or ETYPE-INFO entry among the error's METHOD-DATA, if any.
    private EncryptionKey preauthKey(byte[] methodData) throws KrbException, IOException {
        // Without usable hints, the first requested type is used.
        int eType = eTypes[0];
        if (password != null && methodData != null) {
            DerValue padata = new DerValue(methodData);
            while (padata.getData().available() > 0) {
                PAData pa = new PAData(padata.getData().getDerValue());
                if (pa.getType() == 19) {
                    // ETYPE-INFO2-ENTRY: etype [0] Int32, salt [1] KerberosString OPTIONAL, s2kparams [2]
                    DerValue entry = new DerValue(pa.getValue()).getData().getDerValue();
                    // Field [0] holds the type; the salt in field [1] is taken only when that
                    // field is present.
                    eType = entry.getData().getDerValue().getData().getBigInteger().intValue();
                    DerValue der = entry.getData().available() > 0 ? entry.getData().getDerValue() : null;
                    if (der != null && (der.getTag() & 0x1F) == 1) {
                        salt = Realm.kerberosString(der.getData().getDerValue());
                    }
                    break;
                }
                if (pa.getType() == 11) {
                    ETypeInfo info = new ETypeInfo(new DerValue(pa.getValue()).getData().getDerValue());
                    eType = info.getEType();
                    // An empty salt leaves the current salt in place.
                    if (info.getSalt().length() > 0) {
                        salt = info.getSalt();
                    }
                    break;
                }
            }
        }
        // In keytab mode the error's data is ignored, and findKey with a null version returns the
        // first key of eTypes[0].
        return key(eType, null);
    }

    // the keytab's key of a type, or the key made from the password
    private EncryptionKey key(int eType, Integer kvno) throws KrbException {
        if (keys == null) {
            return new EncryptionKey(new String(password), salt, eType);
        }
        EncryptionKey key = EncryptionKey.findKey(eType, kvno, keys);
        if (key == null) {
            // Code 14 is thrown when the keytab has no key of the type and version.
            throw new KrbException(14);
        }
        return key;
    }

    public Credentials getCreds() {
        return getCCreds().toCredentials();
    }

    public com.ibm.security.krb5.internal.ccache.Credentials getCCreds() {
        // rep is null until action has succeeded.
        return new com.ibm.security.krb5.internal.ccache.Credentials(rep, null);
    }

    // wipes the password and the keys
    public void destroy() {
        if (password != null) {
            // Spaces overwrite the builder's own copy of the password, and the keys are zeroed in
            // place by EncryptionKey.destroy.
            Arrays.fill(password, ' ');
        }
        for (int i = 0; keys != null && i < keys.length; i++) {
            keys[i].destroy();
        }
    }
}
