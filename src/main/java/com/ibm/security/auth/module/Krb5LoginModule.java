package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class Krb5LoginModule implements LoginModule {
    private static final String passwordKey;
    private static final String principalNameKey;
    private static final String kerberosPrincipalKey;
    private static final String serviceKeysKey;
    private static final String ticketKey;
    private static HashMap<String, Object> knownOptions = new HashMap<>(20);
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, Object> sharedState;
    private Map options;
    private KDCOptions kdcOptions;
    private String principalName = null;
    private PrincipalName principal;
    private char[] password = null;
    private String ccacheUrl;
    private InputStream ccacheStream;
    private String keytabPath;
    private Callback[] callbacks;
    private KerberosKey[] kerberosKeys;
    private KeyTab keyTab = null;
    private KerberosTicket ticket;
    private KerberosPrincipal kerberosPrincipal;
    private Debug debug = new Debug();
    private boolean loginSucceeded = false;
    private boolean committed = false;
    private boolean usePassword = true;
    private boolean useDefaultCcache = false;
    private boolean useDefaultKeytab = false;
    private boolean storeState = false;
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean renewable = false;
    private int loginMode = 1;
    private boolean refreshConfig = false;
    private boolean renewTicket = false;
    boolean storePassword;
    boolean tryFirstPass;
    boolean displayInfo;
    boolean passwordFromState;
    private static final String[] strings = new String[164];
    static {
        ticketKey = fromXorChars(toXorChars(""));
        passwordKey = fromXorChars(toXorChars(""));
        principalNameKey = fromXorChars(toXorChars(""));
        kerberosPrincipalKey = fromXorChars(toXorChars(""));
        serviceKeysKey = fromXorChars(toXorChars(""));
        strings[0] = fromXorChars(toXorChars(""));
        strings[1] = fromXorChars(toXorChars(""));
        strings[2] = fromXorChars(toXorChars(""));
        strings[3] = fromXorChars(toXorChars(""));
        strings[4] = fromXorChars(toXorChars(""));
        strings[5] = fromXorChars(toXorChars(""));
        strings[6] = fromXorChars(toXorChars(""));
        strings[7] = fromXorChars(toXorChars(""));
        strings[8] = fromXorChars(toXorChars(""));
        strings[9] = fromXorChars(toXorChars(""));
        strings[10] = fromXorChars(toXorChars(""));
        strings[11] = fromXorChars(toXorChars(""));
        strings[12] = fromXorChars(toXorChars(""));
        strings[13] = fromXorChars(toXorChars(""));
        strings[14] = fromXorChars(toXorChars(""));
        strings[15] = fromXorChars(toXorChars(""));
        strings[16] = fromXorChars(toXorChars(""));
        strings[17] = fromXorChars(toXorChars(""));
        strings[18] = fromXorChars(toXorChars(""));
        strings[19] = fromXorChars(toXorChars(""));
        strings[20] = fromXorChars(toXorChars(""));
        strings[21] = fromXorChars(toXorChars(""));
        strings[22] = fromXorChars(toXorChars(""));
        strings[23] = fromXorChars(toXorChars(""));
        strings[24] = fromXorChars(toXorChars(""));
        strings[25] = fromXorChars(toXorChars(""));
        strings[26] = fromXorChars(toXorChars(""));
        strings[27] = fromXorChars(toXorChars(""));
        strings[28] = fromXorChars(toXorChars(""));
        strings[29] = fromXorChars(toXorChars(""));
        strings[30] = fromXorChars(toXorChars(""));
        strings[31] = fromXorChars(toXorChars(""));
        strings[32] = fromXorChars(toXorChars(""));
        strings[33] = fromXorChars(toXorChars(""));
        strings[34] = fromXorChars(toXorChars(""));
        strings[35] = fromXorChars(toXorChars(""));
        strings[36] = fromXorChars(toXorChars(""));
        strings[37] = fromXorChars(toXorChars(""));
        strings[38] = fromXorChars(toXorChars(""));
        strings[39] = fromXorChars(toXorChars(""));
        strings[40] = fromXorChars(toXorChars(""));
        strings[41] = fromXorChars(toXorChars(""));
        strings[42] = fromXorChars(toXorChars(""));
        strings[43] = fromXorChars(toXorChars(""));
        strings[44] = fromXorChars(toXorChars(""));
        strings[45] = fromXorChars(toXorChars(""));
        strings[46] = fromXorChars(toXorChars(""));
        strings[47] = fromXorChars(toXorChars(""));
        strings[48] = fromXorChars(toXorChars(""));
        strings[49] = fromXorChars(toXorChars(""));
        strings[50] = fromXorChars(toXorChars(""));
        strings[51] = fromXorChars(toXorChars(""));
        strings[52] = fromXorChars(toXorChars(""));
        strings[53] = fromXorChars(toXorChars(""));
        strings[54] = fromXorChars(toXorChars(""));
        strings[55] = fromXorChars(toXorChars(""));
        strings[56] = fromXorChars(toXorChars(""));
        strings[57] = fromXorChars(toXorChars(""));
        strings[58] = fromXorChars(toXorChars(""));
        strings[59] = fromXorChars(toXorChars(""));
        strings[60] = fromXorChars(toXorChars(""));
        strings[61] = fromXorChars(toXorChars(""));
        strings[62] = fromXorChars(toXorChars(""));
        strings[63] = fromXorChars(toXorChars(""));
        strings[64] = fromXorChars(toXorChars(""));
        strings[65] = fromXorChars(toXorChars(""));
        strings[66] = fromXorChars(toXorChars(""));
        strings[67] = fromXorChars(toXorChars(""));
        strings[68] = fromXorChars(toXorChars(""));
        strings[69] = fromXorChars(toXorChars(""));
        strings[70] = fromXorChars(toXorChars(""));
        strings[71] = fromXorChars(toXorChars(""));
        strings[72] = fromXorChars(toXorChars(""));
        strings[73] = fromXorChars(toXorChars(""));
        strings[74] = fromXorChars(toXorChars(""));
        strings[75] = fromXorChars(toXorChars(""));
        strings[76] = fromXorChars(toXorChars(""));
        strings[77] = fromXorChars(toXorChars(""));
        strings[78] = fromXorChars(toXorChars(""));
        strings[79] = fromXorChars(toXorChars(""));
        strings[80] = fromXorChars(toXorChars(""));
        strings[81] = fromXorChars(toXorChars(""));
        strings[82] = fromXorChars(toXorChars(""));
        strings[83] = fromXorChars(toXorChars(""));
        strings[84] = fromXorChars(toXorChars(""));
        strings[85] = fromXorChars(toXorChars(""));
        strings[86] = fromXorChars(toXorChars(""));
        strings[87] = fromXorChars(toXorChars(""));
        strings[88] = fromXorChars(toXorChars(""));
        strings[89] = fromXorChars(toXorChars(""));
        strings[90] = fromXorChars(toXorChars(""));
        strings[91] = fromXorChars(toXorChars(""));
        strings[92] = fromXorChars(toXorChars(""));
        strings[93] = fromXorChars(toXorChars(""));
        strings[94] = fromXorChars(toXorChars(""));
        strings[95] = fromXorChars(toXorChars(""));
        strings[96] = fromXorChars(toXorChars(""));
        strings[97] = fromXorChars(toXorChars(""));
        strings[98] = fromXorChars(toXorChars(""));
        strings[99] = fromXorChars(toXorChars(""));
        strings[100] = fromXorChars(toXorChars(""));
        strings[101] = fromXorChars(toXorChars(""));
        strings[102] = fromXorChars(toXorChars(""));
        strings[103] = fromXorChars(toXorChars(""));
        strings[104] = fromXorChars(toXorChars(""));
        strings[105] = fromXorChars(toXorChars(""));
        strings[106] = fromXorChars(toXorChars(""));
        strings[107] = fromXorChars(toXorChars(""));
        strings[108] = fromXorChars(toXorChars(""));
        strings[109] = fromXorChars(toXorChars(""));
        strings[110] = fromXorChars(toXorChars(""));
        strings[111] = fromXorChars(toXorChars(""));
        strings[112] = fromXorChars(toXorChars(""));
        strings[113] = fromXorChars(toXorChars(""));
        strings[114] = fromXorChars(toXorChars(""));
        strings[115] = fromXorChars(toXorChars(""));
        strings[116] = fromXorChars(toXorChars(""));
        strings[117] = fromXorChars(toXorChars(""));
        strings[118] = fromXorChars(toXorChars(""));
        strings[119] = fromXorChars(toXorChars(""));
        strings[120] = fromXorChars(toXorChars(""));
        strings[121] = fromXorChars(toXorChars(""));
        strings[122] = fromXorChars(toXorChars(""));
        strings[123] = fromXorChars(toXorChars(""));
        strings[124] = fromXorChars(toXorChars(""));
        strings[125] = fromXorChars(toXorChars(""));
        strings[126] = fromXorChars(toXorChars(""));
        strings[127] = fromXorChars(toXorChars(""));
        strings[128] = fromXorChars(toXorChars(""));
        strings[129] = fromXorChars(toXorChars(""));
        strings[130] = fromXorChars(toXorChars(""));
        strings[131] = fromXorChars(toXorChars(""));
        strings[132] = fromXorChars(toXorChars(""));
        strings[133] = fromXorChars(toXorChars(""));
        strings[134] = fromXorChars(toXorChars(""));
        strings[135] = fromXorChars(toXorChars(""));
        strings[136] = fromXorChars(toXorChars(""));
        strings[137] = fromXorChars(toXorChars(""));
        strings[138] = fromXorChars(toXorChars(""));
        strings[139] = fromXorChars(toXorChars(""));
        strings[140] = fromXorChars(toXorChars(""));
        strings[141] = fromXorChars(toXorChars(""));
        strings[142] = fromXorChars(toXorChars(""));
        strings[143] = fromXorChars(toXorChars(""));
        strings[144] = fromXorChars(toXorChars(""));
        strings[145] = fromXorChars(toXorChars(""));
        strings[146] = fromXorChars(toXorChars(""));
        strings[147] = fromXorChars(toXorChars(""));
        strings[148] = fromXorChars(toXorChars(""));
        strings[149] = fromXorChars(toXorChars(""));
        strings[150] = fromXorChars(toXorChars(""));
        strings[151] = fromXorChars(toXorChars(""));
        strings[152] = fromXorChars(toXorChars(""));
        strings[153] = fromXorChars(toXorChars(""));
        strings[154] = fromXorChars(toXorChars(""));
        strings[155] = fromXorChars(toXorChars(""));
        strings[156] = fromXorChars(toXorChars(""));
        strings[157] = fromXorChars(toXorChars(""));
        strings[158] = fromXorChars(toXorChars(""));
        strings[159] = fromXorChars(toXorChars(""));
        strings[160] = fromXorChars(toXorChars(""));
        strings[161] = fromXorChars(toXorChars(""));
        strings[162] = fromXorChars(toXorChars(""));
        strings[163] = fromXorChars(toXorChars(""));
        // option names accepted by validateOptionKeys
        knownOptions.put(strings[85], null);
        knownOptions.put(strings[63], null);
        knownOptions.put(strings[82], null);
        knownOptions.put(fromXorChars(toXorChars("")), null);
        knownOptions.put(strings[89], null);
        knownOptions.put(strings[134], null);
        knownOptions.put(strings[137], null);
        knownOptions.put(strings[124], null);
        knownOptions.put(strings[126], null);
        knownOptions.put(strings[61], null);
        knownOptions.put(strings[65], null);
        knownOptions.put(strings[67], null);
        knownOptions.put(strings[76], null);
        knownOptions.put(strings[148], null);
        knownOptions.put(strings[147], null);
        knownOptions.put(strings[60], null);
        knownOptions.put(strings[146], null);
    }

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.clearState();
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        if (sharedState != null) {
            this.sharedState = sharedState;
        }
        this.options = options;
        this.refreshConfig = strings[59].equalsIgnoreCase((String)options.get(strings[147]));
        this.renewTicket = strings[59].equalsIgnoreCase((String)options.get(strings[148]));
        this.storeState = strings[59].equalsIgnoreCase((String)options.get(strings[146]));
    }

    public boolean login() throws LoginException {
        String userName = System.getProperty(strings[20]);
        if (userName != null && this.principalName == null) {
            this.principalName = userName;
        }
        this.processOptions(this.options);
        if (this.refreshConfig) {
            try {
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[25]);
                }
                Config.refresh();
            }
            catch (KrbException e) {
                throw new LoginException(e.getMessage());
            }
        }
        if (this.tryFirstPass || this.storePassword) {
            if (this.principalName == null || "".equals(this.principalName.trim())) {
                this.principalName = (String)this.sharedState.get(principalNameKey);
                if (this.principalName != null && !"".equals(this.principalName.trim())) {
                    try {
                        this.principal = new PrincipalName(this.principalName);
                    }
                    catch (RealmException realmException) {
                    }
                }
            }
            Object sharedPassword = this.sharedState.get(passwordKey);
            if (sharedPassword != null) {
                if (sharedPassword instanceof char[]) {
                    this.password = ((char[])sharedPassword).clone();
                    this.passwordFromState = true;
                } else if (sharedPassword instanceof String) {
                    this.password = ((String)sharedPassword).toCharArray();
                    this.passwordFromState = true;
                } else if (this.debug.on(5)) {
                    this.debug.out(5, strings[24]);
                }
            } else if (this.debug.on(5)) {
                this.debug.out(5, strings[27]);
            }
        }
        try {
            this.loginSucceeded = this.attemptLogin();
        }
        catch (LoginException le) {
            if ((this.tryFirstPass || this.storePassword) && this.passwordFromState) {
                this.loginSucceeded = false;
            } else {
                this.clearPassword();
                throw le;
            }
        }
        catch (Exception e) {
            this.clearPassword();
            throw new LoginException(e.toString());
        }
        if (!this.loginSucceeded && (this.tryFirstPass || this.storePassword) && this.passwordFromState) {
            this.clearPassword();
            if (this.debug.on(5)) {
                this.debug.out(5, strings[23]);
            }
            try {
                this.loginSucceeded = this.attemptLogin();
            }
            catch (LoginException le) {
                this.loginSucceeded = false;
                this.clearPassword();
                throw le;
            }
        }
        if (!this.loginSucceeded) {
            this.clearPassword();
            return false;
        }
        if (this.debug.on(5)) {
            this.debug.out(5, strings[22]);
        }
        if (this.storePassword) {
            try {
                if (this.principalName != null && !this.sharedState.containsKey(principalNameKey)) {
                    this.sharedState.put(principalNameKey, this.principalName);
                    if (this.debug.on(5)) {
                        this.debug.out(5, strings[21] + this.principalName + strings[28]);
                    }
                }
                if (this.password != null && !this.sharedState.containsKey(passwordKey)) {
                    this.sharedState.put(passwordKey, this.password.clone());
                    if (this.debug.on(5)) {
                        this.debug.out(5, strings[26]);
                    }
                }
            }
            catch (Exception e) {
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[19] + e);
                }
            }
        }
        this.clearPassword();
        return this.loginSucceeded;
    }

    private void clearPassword() {
        if (this.password == null) {
            return;
        }
        try {
            Arrays.fill(this.password, '\u0000');
            this.password = null;
        }
        catch (Exception e) {
            if (this.debug.on(5)) {
                this.debug.out(5, strings[101]);
            }
        }
    }

    private boolean attemptLogin() throws LoginException {
        Credentials cred = null;
        switch (this.loginMode) {
            case 2: {
                cred = this.getKeytabCredentials(2, this.usePassword);
                if (this.usePassword && cred == null) {
                    cred = this.getPasswordCredentials();
                }
                break;
            }
            case 1: {
                cred = this.getCachedCredentials();
                if (this.usePassword && cred == null) {
                    cred = this.getKdcCredentials();
                }
                break;
            }
            case 0: {
                Credentials keyCred = this.getKeytabCredentials(0, this.usePassword);
                if (this.usePassword && keyCred == null) {
                    keyCred = this.getPasswordCredentials();
                }
                if (keyCred == null) {
                    if (this.debug.on(5)) {
                        this.debug.out(5, (this.usePassword ? strings[104] : strings[106]) + strings[102]);
                    }
                    this.loginSucceeded = false;
                    return false;
                }
                cred = this.getCachedCredentials();
                if (this.ccacheUrl == null && !this.useDefaultCcache && cred == null) {
                    cred = this.acquireInitialTicket(keyCred);
                }
                if (cred != null) {
                    try {
                        cred.setServiceKeys(keyCred.getServiceKeys());
                        break;
                    }
                    catch (Exception e) {
                        I18NException.throwLoginException(strings[109], new String[]{e.toString()});
                        break;
                    }
                }
                break;
            }
            default: {
                I18NException.throwLoginException(strings[103], new Integer[]{new Integer(this.loginMode)});
            }
        }
        if (cred == null && this.loginMode != 2) {
            if (this.debug.on(5)) {
                this.debug.out(5, strings[105]);
            }
            return false;
        }
        try {
            if (this.loginMode == 1 || this.loginMode == 0) {
                this.kerberosPrincipal = new KerberosPrincipal(cred.getClient().toString());
                this.ticket = new KerberosTicket(cred.getEncoded(), this.kerberosPrincipal, new KerberosPrincipal(cred.getServer().toString()), cred.getSessionKey().getBytes(), cred.getSessionKey().getEType(), cred.getFlags(), cred.getAuthTime(), cred.getStartTime(), cred.getEndTime(), cred.getRenewTill(), cred.getClientAddresses());
            }
            if (this.keyTab == null && this.loginMode == 2 || this.loginMode == 0) {
                EncryptionKey[] eKeys = cred.getServiceKeys();
                if (eKeys == null) {
                    I18NException.throwFailedLoginException(strings[107]);
                }
                this.kerberosKeys = new KerberosKey[eKeys.length];
                for (int i = 0; i < eKeys.length; ++i) {
                    Integer kvno = eKeys[i].getKeyVersionNumber();
                    this.kerberosKeys[i] = new KerberosKey(this.kerberosPrincipal, eKeys[i].getBytes(), eKeys[i].getEType(), kvno != null ? kvno : 0);
                }
            }
            if (this.storeState) {
                this.sharedState.put(kerberosPrincipalKey, this.kerberosPrincipal);
                if (this.kerberosKeys != null) {
                    this.sharedState.put(serviceKeysKey, this.kerberosKeys);
                }
                if (this.ticket != null) {
                    this.sharedState.put(ticketKey, this.ticket);
                }
                if (this.kerberosPrincipal != null) {
                    this.sharedState.put(kerberosPrincipalKey, this.kerberosPrincipal);
                }
            }
        }
        catch (Exception e) {
            I18NException.throwFailedLoginException(strings[108], new String[]{e.toString()});
        }
        if (this.storePassword) {
            this.principalName = this.kerberosPrincipal.getName();
        }
        return true;
    }

    private String promptUseDefaultKeytab() throws LoginException, FailedLoginException {
        if (this.callbackHandler == null) {
            throw new LoginException(strings[49]);
        }
        String answer = strings[51];
        TextInputCallback callback = null;
        try {
            String text = PropertyResource.getGeneralInstance().getString(strings[50]);
            callback = new DefaultKeytabTextInputCallback(text);
            if (this.callbacks == null || this.callbacks.length == 0) {
                this.callbacks = new Callback[1];
            }
            this.callbacks[0] = callback;
            this.callbackHandler.handle(this.callbacks);
            String response = callback.getText();
            if (response != null) {
                answer = response;
            }
        }
        catch (Exception e) {
            if (this.debug.on(5)) {
            }
        }
        return answer;
    }

    private String promptKeytabFile() throws LoginException, FailedLoginException {
        if (this.callbackHandler == null) {
            throw new LoginException(strings[49]);
        }
        String keytabFile = null;
        TextInputCallback callback = null;
        try {
            String text = PropertyResource.getGeneralInstance().getString(strings[138]);
            callback = new DefaultKeytabTextInputCallback(text);
            if (this.callbacks == null || this.callbacks.length == 0) {
                this.callbacks = new Callback[1];
            }
            this.callbacks[0] = callback;
            this.callbackHandler.handle(this.callbacks);
            keytabFile = callback.getText();
        }
        catch (Exception e) {
            if (this.debug.on(5)) {
            }
        }
        return keytabFile;
    }

    private String promptUseDefaultCcache() throws LoginException, FailedLoginException {
        if (this.callbackHandler == null) {
            throw new LoginException(strings[49]);
        }
        String answer = strings[51];
        TextInputCallback callback = null;
        try {
            String text = PropertyResource.getGeneralInstance().getString(strings[129]);
            callback = new DefaultCcacheTextInputCallback(text);
            if (this.callbacks == null || this.callbacks.length == 0) {
                this.callbacks = new Callback[1];
            }
            this.callbacks[0] = callback;
            this.callbackHandler.handle(this.callbacks);
            String response = callback.getText();
            if (response != null) {
                answer = response;
            }
        }
        catch (Exception e) {
            if (this.debug.on(5)) {
            }
        }
        return answer;
    }

    private String promptCcacheFile() throws LoginException, FailedLoginException {
        if (this.callbackHandler == null) {
            throw new LoginException(strings[49]);
        }
        String ccacheFile = null;
        TextInputCallback callback = null;
        try {
            String text = PropertyResource.getGeneralInstance().getString(strings[128]);
            callback = new CcacheFileTextInputCallback(text);
            if (this.callbacks == null || this.callbacks.length == 0) {
                this.callbacks = new Callback[1];
            }
            this.callbacks[0] = callback;
            this.callbackHandler.handle(this.callbacks);
            ccacheFile = callback.getText();
        }
        catch (Exception e) {
            if (this.debug.on(5)) {
            }
        }
        return ccacheFile;
    }

    public boolean commit() throws LoginException {
        if (!this.loginSucceeded) {
            this.clearState();
            return false;
        }
        debug.out(5, strings[163] + this.kerberosPrincipal);
        try {
            AccessController.doPrivileged(new CommitAction(this));
        }
        catch (PrivilegedActionException e) {
            throw new LoginException(e.getException().toString());
        }
        catch (Exception e) {
            throw new LoginException(e.toString());
        }
        this.committed = true;
        return true;
    }

    public boolean abort() throws LoginException {
        if (this.committed) {
            this.logout();
        } else {
            this.clearState();
        }
        return true;
    }

    public boolean logout() throws LoginException {
        if (this.subject.isReadOnly()) {
            this.clearTicketAndKeys();
        } else if (this.kerberosPrincipal != null) {
            this.subject.getPrincipals().remove(this.kerberosPrincipal);
        }
        Iterator iter = this.subject.getPrivateCredentials().iterator();
        while (!this.subject.isReadOnly() && iter.hasNext()) {
            Object creds = iter.next();
            if (!(creds instanceof KerberosTicket) && !(creds instanceof KerberosKey) && !(creds instanceof KeyTab)) continue;
            if (creds instanceof KerberosKey) {
                this.debug.out(5, strings[160] + ((KerberosKey)creds).getPrincipal() + strings[159]);
            } else if (creds instanceof KerberosTicket) {
                this.debug.out(5, strings[162]);
            } else {
                this.debug.out(5, strings[161]);
            }
            iter.remove();
        }
        this.clearTicketAndKeys();
        this.clearState();
        this.loginSucceeded = false;
        this.committed = false;
        return true;
    }

    private void processOptions(Map options) throws LoginException {
        this.validateOptionKeys(options);
        String value = (String)options.get(strings[61]);
        if (value != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                BitSet dMask = new BitSet();
                dMask.set(Debug.OPTS_ALL);
                this.debug = new Debug(dMask);
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                BitSet dMask = new BitSet();
                dMask.set(Debug.OPTS_OFF);
                this.debug = new Debug(dMask);
            } else {
                I18NException.throwLoginException(strings[52], new String[]{value});
            }
            if (this.debug.on(5)) {
                this.debug.out(5, strings[66] + value);
            }
        }
        value = (String)options.get(strings[85]);
        if (value != null && this.principalName == null) {
            this.principalName = value;
            if (this.debug.on(5)) {
                this.debug.out(5, strings[80] + this.principalName);
            }
        }
        if ((value = (String)options.get(strings[63])) != null) {
            if (value.equalsIgnoreCase(strings[54])) {
                this.loginMode = 2;
            } else if (value.equalsIgnoreCase(strings[62])) {
                this.loginMode = 1;
            } else if (value.equalsIgnoreCase(strings[64]) || value.equalsIgnoreCase(strings[88])) {
                this.loginMode = 0;
            } else {
                I18NException.throwLoginException(strings[78], new String[]{value});
            }
            if (this.debug.on(5)) {
                this.debug.out(5, strings[84] + this.modeName(this.loginMode));
            }
        } else if (this.debug.on(5)) {
            this.debug.out(5, strings[84] + this.modeName(this.loginMode) + strings[74]);
        }
        this.processCacheOptions(options);
        this.processKeytabOptions(options);
        this.kdcOptions = new KDCOptions();
        if ((value = (String)options.get(strings[82])) != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                this.forwardable = true;
                this.kdcOptions.set(1, true);
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[69] + this.forwardable);
                }
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[58]);
                }
            } else {
                I18NException.throwLoginException(strings[79], new String[]{value});
            }
        } else if (this.debug.on(5)) {
            this.debug.out(5, strings[69] + this.forwardable + strings[74]);
        }
        if ((value = (String)options.get(strings[60])) != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                this.renewable = true;
                this.kdcOptions.set(8, true);
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[56] + this.renewable);
                }
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[77]);
                }
            } else {
                I18NException.throwLoginException(strings[79], new String[]{value});
            }
        } else if (this.debug.on(5)) {
            this.debug.out(5, strings[56] + this.renewable + strings[74]);
        }
        if ((value = (String)options.get(strings[89])) != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                this.proxiable = true;
                this.kdcOptions.set(3, true);
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[53] + this.proxiable);
                }
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[73]);
                }
            } else {
                I18NException.throwLoginException(strings[87], new String[]{value});
            }
        } else if (this.debug.on(5)) {
            this.debug.out(5, strings[53] + this.proxiable + strings[74]);
        }
        if ((value = (String)options.get(strings[67])) != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                this.storePassword = true;
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[81] + this.storePassword);
                }
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                if (this.debug.on(5)) {
                    this.debug.out(5, strings[75]);
                }
            } else {
                I18NException.throwLoginException(strings[71], new String[]{value});
            }
        } else {
            this.debug.out(5, strings[81] + this.storePassword + strings[74]);
        }
        if ((value = (String)options.get(strings[76])) != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                this.tryFirstPass = true;
                this.debug.out(5, strings[86] + this.tryFirstPass);
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                this.debug.out(5, strings[57]);
            } else {
                I18NException.throwLoginException(strings[83], new String[]{value});
            }
        } else {
            this.debug.out(5, strings[86] + this.tryFirstPass + strings[74]);
        }
        if ((value = (String)options.get(strings[65])) != null) {
            if (value.equalsIgnoreCase(strings[59]) || value.equalsIgnoreCase(strings[68])) {
                this.displayInfo = true;
                this.debug.out(5, strings[72] + this.displayInfo);
            } else if (value.equalsIgnoreCase(strings[51]) || value.equalsIgnoreCase(strings[90])) {
                this.debug.out(5, strings[70]);
            } else {
                I18NException.throwLoginException(strings[91], new String[]{value});
            }
        } else {
            this.debug.out(5, strings[72] + this.displayInfo + strings[74]);
        }
        this.validateOptionCombination();
        this.usePassword = this.isPasswordLogin();
        this.debug.out(5, strings[55] + (this.usePassword ? strings[68] : strings[90]));
    }

    private void processCacheOptions(Map options) throws LoginException {
        String useDefault = (String)options.get(strings[134]);
        if ((useDefault == null || "".equals(useDefault.trim())) && (this.loginMode == 1 || this.loginMode == 0)) {
            String response = strings[51];
            try {
                response = this.promptUseDefaultCcache();
            }
            catch (Throwable t) {
                response = strings[51];
            }
            if (response != null) {
                useDefault = response;
            }
        }
        if (useDefault != null && !"".equals(useDefault.trim())) {
            if (useDefault.equalsIgnoreCase(strings[59]) || useDefault.equalsIgnoreCase(strings[68])) {
                this.useDefaultCcache = true;
            } else if (useDefault.equalsIgnoreCase(strings[51]) || useDefault.equalsIgnoreCase(strings[90])) {
                this.useDefaultCcache = false;
            } else {
                I18NException.throwLoginException(strings[132], new String[]{useDefault});
            }
            if (this.debug.on(5)) {
                this.debug.out(5, strings[136] + this.useDefaultCcache);
            }
        } else {
            this.useDefaultCcache = false;
            if (this.debug.on(5)) {
                this.debug.out(5, strings[133]);
            }
        }
        String ccacheFileName = (String)options.get(strings[137]);
        if (!this.useDefaultCcache && (ccacheFileName == null || "".equals(ccacheFileName.trim())) && (this.loginMode == 1 || this.loginMode == 0)) {
            String response = null;
            try {
                response = this.promptCcacheFile();
            }
            catch (Throwable t) {
                response = null;
            }
            if (response != null) {
                ccacheFileName = response;
            }
        }
        this.ccacheUrl = ccacheFileName != null && !"".equals(ccacheFileName.trim()) ? ccacheFileName : null;
        if (this.debug.on(5)) {
            this.debug.out(5, strings[135] + this.ccacheUrl);
        }
    }

    private void processKeytabOptions(Map options) throws LoginException {
        String useDefault = (String)options.get(strings[126]);
        if ((useDefault == null || "".equals(useDefault.trim())) && (this.loginMode == 2 || this.loginMode == 0)) {
            String response = strings[51];
            try {
                response = this.promptUseDefaultKeytab();
            }
            catch (Throwable t) {
                response = strings[51];
            }
            if (response != null) {
                useDefault = response;
            }
        }
        if (useDefault != null && !"".equals(useDefault.trim())) {
            if (useDefault.equalsIgnoreCase(strings[59]) || useDefault.equalsIgnoreCase(strings[68])) {
                this.useDefaultKeytab = true;
            } else if (useDefault.equalsIgnoreCase(strings[51]) || useDefault.equalsIgnoreCase(strings[90])) {
                this.useDefaultKeytab = false;
            } else {
                I18NException.throwLoginException(strings[122], new String[]{useDefault});
            }
            if (this.debug.on(5)) {
                this.debug.out(5, strings[125] + this.useDefaultKeytab);
            }
        } else {
            this.useDefaultKeytab = false;
            if (this.debug.on(5)) {
                this.debug.out(5, strings[127]);
            }
        }
        String keytabFileName = (String)options.get(strings[124]);
        if (keytabFileName != null) {
            keytabFileName = com.ibm.security.krb5.internal.ktab.KeyTab.normalize(keytabFileName);
        }
        if (!this.useDefaultKeytab && (keytabFileName == null || "".equals(keytabFileName.trim())) && (this.loginMode == 2 || this.loginMode == 0)) {
            String response = null;
            try {
                response = this.promptKeytabFile();
            }
            catch (Throwable t) {
                response = null;
            }
            if (response != null) {
                keytabFileName = response;
            }
        }
        this.keytabPath = keytabFileName != null && !"".equals(keytabFileName.trim()) ? keytabFileName : null;
        if (this.debug.on(5)) {
            this.debug.out(5, strings[123] + this.keytabPath);
        }
    }

    private void validateOptionKeys(Map options) throws LoginException {
        Set keys = options.keySet();
        if (keys == null) {
            return;
        }
        String key = null;
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            try {
                key = (String)it.next();
            }
            catch (Exception e) {
                I18NException.throwLoginException(strings[47], new String[]{e.toString()});
            }
            if (knownOptions.containsKey(key)) continue;
            I18NException.throwLoginException(strings[48], new String[]{key});
        }
    }

    private void clearState() {
        this.clearPassword();
        if (this.kerberosKeys != null) {
            try {
                for (int i = 0; i < this.kerberosKeys.length; ++i) {
                    this.kerberosKeys[i].destroy();
                    this.kerberosKeys[i] = null;
                }
            }
            catch (Exception exception) {
            }
            this.kerberosKeys = null;
            if (this.sharedState != null && this.sharedState.containsKey(serviceKeysKey)) {
                this.sharedState.remove(serviceKeysKey);
            }
        }
        if (this.ticket != null) {
            try {
                this.ticket.destroy();
            }
            catch (Exception exception) {
            }
            this.ticket = null;
            if (this.sharedState != null && this.sharedState.containsKey(ticketKey)) {
                this.sharedState.remove(ticketKey);
            }
        }
        if (this.sharedState != null && this.sharedState.containsKey(kerberosPrincipalKey)) {
            this.sharedState.remove(kerberosPrincipalKey);
        }
        if (this.callbacks != null) {
            Arrays.fill(this.callbacks, null);
            this.callbacks = null;
        }
        this.loginMode = 1;
        this.kerberosPrincipal = null;
        this.principalName = null;
        this.kdcOptions = null;
        this.ccacheUrl = null;
        this.keytabPath = null;
        this.useDefaultKeytab = false;
        this.useDefaultCcache = false;
        this.usePassword = true;
        if (this.ccacheStream != null) {
            try {
                this.ccacheStream.close();
            }
            catch (IOException exception) {
            }
        }
        this.ccacheStream = null;
    }

    private boolean isPasswordLogin() throws LoginException {
        switch (this.loginMode) {
            case 2: {
                return this.keytabPath == null && !this.useDefaultKeytab;
            }
            case 1: {
                return this.ccacheUrl == null && !this.useDefaultCcache;
            }
            case 0: {
                return this.keytabPath == null && !this.useDefaultKeytab;
            }
        }
        I18NException.throwLoginException(strings[103], new Integer[]{new Integer(this.loginMode)});
        return false;
    }

    private void validateOptionCombination() throws LoginException {
        if (this.loginMode != 0 && (this.ccacheUrl != null || this.useDefaultCcache) && (this.keytabPath != null || this.useDefaultKeytab)) {
            I18NException.throwLoginException(strings[112]);
        }
        if (this.loginMode == 1) {
            if (this.keytabPath != null || this.useDefaultKeytab) {
                I18NException.throwLoginException(strings[113]);
            }
        } else if (this.loginMode == 2 && (this.ccacheUrl != null || this.useDefaultCcache)) {
            I18NException.throwLoginException(strings[115]);
        }
        if (this.ccacheUrl != null && this.useDefaultCcache) {
            I18NException.throwLoginException(strings[120]);
        }
        if (this.ccacheUrl == null && this.renewTicket && !this.useDefaultCcache) {
            I18NException.throwLoginException(strings[116]);
        }
        if (this.keytabPath != null && this.useDefaultKeytab) {
            I18NException.throwLoginException(strings[111]);
        }
        if (this.forwardable || this.proxiable || this.renewable) {
            if (this.ccacheUrl != null || this.useDefaultCcache) {
                I18NException.throwLoginException(strings[117]);
            }
            if (this.loginMode == 2) {
                I18NException.throwLoginException(strings[114], new String[]{this.describeMode(this.loginMode)});
            }
        }
        if (this.tryFirstPass && (this.ccacheUrl != null || this.keytabPath != null || this.useDefaultCcache || this.useDefaultKeytab)) {
            I18NException.throwLoginException(strings[118]);
        }
        if (this.ccacheUrl != null) {
            try {
                URL url = new URL(this.ccacheUrl);
                this.ccacheStream = url.openStream();
            }
            catch (MalformedURLException mue) {
                I18NException.throwLoginException(strings[119], new String[]{this.ccacheUrl, mue.toString()});
            }
            catch (IOException ioe) {
                I18NException.throwLoginException(strings[121], new String[]{this.ccacheUrl, ioe.toString()});
            }
        }
    }

    private Credentials getKdcCredentials() throws LoginException, FailedLoginException {
        this.promptForPrincipalAndPassword();
        PrincipalName kdcPrincipal = null;
        Credentials cred = null;
        try {
            this.debug.out(5, strings[97] + this.principal);
            String realm = this.principal.getRealmString();
            if (realm == null) {
                throw new LoginException(strings[96] + this.principal);
            }
            kdcPrincipal = new PrincipalName(strings[94] + realm);
            StringBuffer pwCharBuffer = null;
            char[] pwChars = this.password;
            if (pwChars == null || pwChars.length == 0) {
                I18NException.throwFailedLoginException(strings[93]);
            }
            pwCharBuffer = new StringBuffer().append(pwChars);
            pwChars = null;
            this.debug.out(5, strings[95] + this.principal);
            KrbAsReqBuilder krbAsReqBuilder = new KrbAsReqBuilder(this.principal, this.password);
            krbAsReqBuilder.setOptions(this.kdcOptions);
            krbAsReqBuilder.setTarget(kdcPrincipal);
            cred = krbAsReqBuilder.action().getCreds();
            krbAsReqBuilder.destroy();
        }
        catch (KrbException ke) {
            if (this.debug.on(5)) {
                ke.printStackTrace();
            }
            I18NException.throwFailedLoginException(strings[12], new String[]{ke.toString()});
        }
        catch (Exception e) {
            if (this.debug.on(5)) {
                e.printStackTrace();
            }
            I18NException.throwFailedLoginException(strings[12], new String[]{e.toString()});
        }
        this.debug.out(5, strings[92]);
        return cred;
    }

    private Credentials acquireInitialTicket(Credentials keyCred) throws LoginException, FailedLoginException {
        try {
            PrincipalName kdcPrincipal = null;
            PrincipalName clientPrincipal = keyCred.getClient();
            String realm = clientPrincipal.getRealmString();
            if (realm == null) {
                I18NException.throwFailedLoginException(strings[131], new String[]{clientPrincipal.toString()});
            }
            kdcPrincipal = new PrincipalName(strings[94] + realm);
            kdcPrincipal.setRealm(realm);
            this.debug.out(5, strings[97] + clientPrincipal);
            EncryptionKey[] svcKeys = keyCred.getServiceKeys();
            if (svcKeys == null || svcKeys.length == 0) {
                I18NException.throwFailedLoginException(strings[130]);
            }
            Vector<Integer> etypeList = new Vector<Integer>(svcKeys.length);
            for (int i = 0; i < svcKeys.length; ++i) {
                Integer etype = new Integer(svcKeys[i].getEType());
                if (etypeList.indexOf(etype) != -1) continue;
                etypeList.add(etype);
            }
            Integer[] etypeArray = etypeList.toArray(new Integer[0]);
            int[] etypes = new int[etypeArray.length];
            for (int i = 0; i < etypes.length; ++i) {
                etypes[i] = etypeArray[i];
            }
            etypeList = null;
            etypeArray = null;
            KrbAsReqBuilder krbAsReqBuilder = null;
            Exception krbEx = null;
            if (null != this.password) {
                krbAsReqBuilder = new KrbAsReqBuilder(this.principal, this.password);
            } else {
                krbAsReqBuilder = new KrbAsReqBuilder(this.principal, this.keyTab);
            }
            krbAsReqBuilder.setOptions(this.kdcOptions);
            krbAsReqBuilder.setTarget(kdcPrincipal);
            Credentials credentials = krbAsReqBuilder.action().getCreds();
            krbAsReqBuilder.destroy();
            if (credentials == null) {
                if (krbEx != null) {
                    throw krbEx;
                }
                I18NException.throwFailedLoginException(strings[12]);
            }
            this.debug.out(5, strings[92]);
            return credentials;
        }
        catch (FailedLoginException fe) {
            throw fe;
        }
        catch (KrbException ke) {
            I18NException.throwFailedLoginException(strings[12], new String[]{ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwFailedLoginException(strings[12], new String[]{e.toString()});
        }
        return null;
    }

    private Credentials getCachedCredentials() throws FailedLoginException, LoginException {
        this.debug.out(5, strings[42] + this.principalName);
        this.promptForPrincipalAndPassword();
        try {
            PrincipalName princName = null;
            if (this.principalName != null && !"".equals(this.principalName.trim())) {
                princName = new PrincipalName(this.principalName);
            }
            Credentials credentials = null;
            if (this.useDefaultCcache || this.ccacheUrl != null) {
                if (this.useDefaultCcache) {
                    String DEFAULT_CCACHE_PREFIX = strings[33];
                    String environmentCCache = System.getProperty(strings[41]);
                    if (environmentCCache == null) {
                        environmentCCache = System.getenv(strings[41]);
                    }
                    String filename = null;
                    if (environmentCCache != null && environmentCCache.length() >= 5 && environmentCCache.substring(0, 5).equalsIgnoreCase(strings[33])) {
                        filename = environmentCCache.substring(DEFAULT_CCACHE_PREFIX.length());
                        this.debug.out(5, strings[35] + filename + strings[46]);
                    }
                    credentials = Credentials.acquireTGTFromCache(princName, filename);
                } else if (this.ccacheUrl != null) {
                    try {
                        credentials = Credentials.acquireTGTFromCache(princName, this.ccacheStream);
                    }
                    catch (IOException e) {
                        this.debug.out(5, strings[44] + this.ccacheStream.toString());
                    }
                    catch (Exception e) {
                        this.debug.out(5, strings[44] + this.ccacheStream.toString());
                    }
                }
                if (credentials == null) {
                    this.debug.out(5, strings[34]);
                    credentials = Credentials.getDefaultNativeCreds();
                    if (credentials != null) {
                        PrincipalName cacheName = credentials.getClient();
                        if (princName != null && !cacheName.equals(princName)) {
                            credentials = null;
                            this.debug.out(5, strings[38] + cacheName + strings[36] + princName + strings[43]);
                        }
                    }
                }
            }
            if (credentials != null) {
                if (!this.isNotExpired(credentials)) {
                    if (this.renewTicket) {
                        credentials = this.renewCredentials(credentials);
                    } else {
                        credentials = null;
                        if (this.debug.on(5)) {
                            this.debug.out(5, strings[37]);
                        }
                    }
                }
            }
            if (this.debug.on(5)) {
                if (credentials != null) {
                    this.debug.out(5, strings[45]);
                    return credentials;
                }
                if (this.principalName != null) {
                    this.debug.out(5, strings[40] + this.principalName);
                    return credentials;
                }
                this.debug.out(5, strings[39]);
            }
            return credentials;
        }
        catch (KrbException e) {
            I18NException.throwFailedLoginException(strings[12], new String[]{e.toString()});
        }
        catch (Exception e) {
            I18NException.throwFailedLoginException(strings[12], new String[]{e.toString()});
        }
        return null;
    }

    private Credentials getKeytabCredentials(int mode, boolean usePassword) throws LoginException {
        if (usePassword) {
            return null;
        }
        Credentials credentials = null;
        if (this.principalName == null || "".equals(this.principalName.trim())) {
            this.debug.out(5, strings[0] + (this.principalName == null ? strings[9] : strings[8]) + strings[17] + strings[16] + this.principalName);
            try {
                com.ibm.security.krb5.internal.ktab.KeyTab defaultKeyTab = null;
                if (this.keytabPath != null && !"".equals(this.keytabPath)) {
                    defaultKeyTab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance(new File(this.keytabPath));
                } else if (this.useDefaultKeytab) {
                    defaultKeyTab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance();
                }
                this.debug.out(5, strings[7] + defaultKeyTab);
                if (defaultKeyTab != null) {
                    PrincipalName service;
                    KeyTabEntry ktEntry = defaultKeyTab.getEntry(null);
                    if (ktEntry == null) {
                        this.principalName = null;
                    }
                    if ((service = ktEntry.getService()) == null) {
                        this.principalName = null;
                    } else {
                        this.principalName = service.getName();
                    }
                }
                this.debug.out(5, strings[1] + this.principalName);
            }
            catch (Exception e) {
                this.debug.out(5, e.getClass().getName() + strings[3] + e.getMessage());
                this.principalName = null;
            }
            if (this.principalName == null) {
                I18NException.throwFailedLoginException(strings[18]);
            }
        }
        this.debug.out(5, strings[10] + this.principalName);
        int nameType = PrincipalName.KRB_NT_PRINCIPAL;
        try {
            this.principal = new PrincipalName(this.principalName, nameType);
        }
        catch (RealmException principalException) {
            I18NException.throwLoginException(strings[14]);
        }
        if (this.kerberosPrincipal == null) {
            this.kerberosPrincipal = new KerberosPrincipal(this.principalName, nameType);
        }
        try {
            if (this.keytabPath != null && !"".equals(this.keytabPath)) {
                this.keyTab = KeyTab.getInstance(new File(this.keytabPath));
            } else if (this.useDefaultKeytab) {
                this.keyTab = KeyTab.getInstance();
            }
            if (this.keyTab != null) {
                if (mode != 2) {
                    EncryptionKey[] ekeys = Krb5Util.keysFromJavaxKeyTab(this.keyTab, this.principal);
                    if (ekeys == null || ekeys.length == 0) {
                        this.keyTab = null;
                        if (this.debug.on(5)) {
                            System.out.println(strings[6] + this.principal + strings[15] + (this.keytabPath == null ? strings[11] : this.keytabPath));
                        }
                    } else {
                        credentials = new Credentials(this.principal, ekeys);
                    }
                } else {
                    KerberosKey[] keys = this.keyTab.getKeys(this.kerberosPrincipal);
                    if (keys == null || keys.length == 0) {
                        this.debug.out(5, strings[13] + this.principalName);
                        I18NException.throwFailedLoginException(strings[4], new String[]{this.principalName});
                    }
                }
            }
            if (this.debug.on(5)) {
                if (credentials != null) {
                    this.debug.out(5, strings[2]);
                } else if (this.principalName != null) {
                    this.debug.out(5, strings[13] + this.principalName);
                } else {
                    this.debug.out(5, strings[5]);
                }
            }
            return credentials;
        }
        catch (Exception e) {
            e.printStackTrace();
            I18NException.throwFailedLoginException(strings[12], new String[]{e.toString()});
            return null;
        }
    }

    private Credentials getPasswordCredentials() throws LoginException {
        this.promptForPrincipalAndPassword();
        this.debug.out(5, strings[100] + this.principal);
        Credentials credentials = null;
        try {
            int[] etypes = Config.getInstance().defaultEtype(strings[98]);
            if (etypes != null && etypes.length != 0) {
                EncryptionKey[] keys = new EncryptionKey[etypes.length];
                for (int i = 0; i < keys.length; ++i) {
                    keys[i] = new EncryptionKey(String.valueOf(this.password), this.principal.getSalt(), etypes[i]);
                }
                credentials = new Credentials(this.principal, keys);
            } else {
                EncryptionKey key = new EncryptionKey(String.valueOf(this.password), this.principal.getSalt());
                credentials = new Credentials(this.principal, key);
            }
        }
        catch (Exception e) {
            I18NException.throwLoginException(strings[99], new String[]{e.toString()});
        }
        return credentials;
    }

    private Credentials renewCredentials(Credentials credentials) {
        Credentials renewedCreds = null;
        try {
            if (!credentials.isRenewable()) {
                I18NException.throwFailedLoginException(strings[145]);
            }
            if (System.currentTimeMillis() > credentials.getRenewTill().getTime()) {
                I18NException.throwFailedLoginException(strings[145]);
            }
            renewedCreds = credentials.renew();
            if (this.debug.on(5)) {
                this.debug.out(5, strings[144]);
            }
        }
        catch (Exception exc) {
            renewedCreds = null;
            if (this.debug.on(5)) {
                this.debug.out(5, strings[143] + exc.getMessage());
            }
        }
        return renewedCreds;
    }

    private boolean isNotExpired(Credentials credentials) {
        boolean valid = credentials != null;
        Date expiry = credentials.getEndTime();
        if (valid && expiry != null) {
            valid = System.currentTimeMillis() <= expiry.getTime();
        }
        return valid;
    }

    private void promptForPrincipalAndPassword() throws LoginException {
        boolean needPrincipal = this.principalName == null;
        boolean needPassword = this.password == null;
        if (!this.usePassword) {
            this.debug.out(5, strings[152]);
            return;
        }
        if (!needPrincipal && !needPassword || this.callbackHandler != null) {
            NameCallback nameCallback = null;
            PasswordCallback passwordCallback = null;
            Callback[] callbacks = new Callback[]{passwordCallback};
            if (this.displayInfo) {
                try {
                    callbacks[0] = new TextOutputCallback(TextOutputCallback.INFORMATION, strings[149]);
                    this.callbackHandler.handle(callbacks);
                }
                catch (Exception e) {
                    this.debug.out(5, strings[157] + e);
                }
            }
            try {
                if (needPrincipal) {
                    String name = PropertyResource.getGeneralInstance().getString(strings[150]);
                    nameCallback = new NameCallback(name);
                    callbacks[0] = nameCallback;
                    this.callbackHandler.handle(callbacks);
                    this.principalName = nameCallback.getName();
                }
                if (this.principalName != null) {
                    int nameType = PrincipalName.KRB_NT_SRV_HST;
                    if (this.loginMode == 1) {
                        nameType = PrincipalName.KRB_NT_PRINCIPAL;
                    }
                    this.principal = new PrincipalName(this.principalName, nameType);
                    this.kerberosPrincipal = new KerberosPrincipal(this.principalName, nameType);
                } else {
                    I18NException.throwLoginException(strings[158]);
                }
                if (this.principal == null) {
                    I18NException.throwLoginException(strings[14]);
                }
                if (this.password == null && this.ccacheUrl == null && !this.useDefaultCcache) {
                    String name;
                    String prinText = this.principal.toString();
                    String promptKey = prinText.length() > 40 ? strings[154] : strings[156];
                    name = PropertyResource.getGeneralInstance().getFormattedString(promptKey, new String[]{prinText});
                    passwordCallback = new PasswordCallback(name, false);
                    callbacks[0] = passwordCallback;
                    this.callbackHandler.handle(callbacks);
                    char[] entered = passwordCallback != null ? passwordCallback.getPassword() : null;
                    if (entered != null && entered.length > 0) {
                        this.password = new char[entered.length];
                        System.arraycopy(entered, 0, this.password, 0, entered.length);
                    }
                }
            }
            catch (LoginException le) {
                if (this.debug.on(5)) {
                }
                throw le;
            }
            catch (Exception e) {
                if (this.debug.on(5)) {
                }
                throw new LoginException(e.toString());
            }
            finally {
                if (passwordCallback != null) {
                    passwordCallback.clearPassword();
                }
            }
            return;
        }
        throw new LoginException(strings[153] + (this.principalName == null ? strings[155] : " ") + strings[151]);
    }

    private String describeMode(int mode) {
        PropertyResource gen = PropertyResource.getGeneralInstance();
        switch (mode) {
            case 2: {
                return gen.getString(strings[31]);
            }
            case 1: {
                return gen.getString(strings[32]);
            }
            case 0: {
                return gen.getString(strings[30]);
            }
        }
        return gen.getFormattedString(strings[29], new Integer[]{new Integer(mode)});
    }

    private String modeName(int mode) {
        switch (mode) {
            case 2: {
                return strings[142];
            }
            case 1: {
                return strings[139];
            }
            case 0: {
                return strings[141];
            }
        }
        return strings[140] + mode;
    }

    private void clearTicketAndKeys() throws LoginException {
        try {
            if (this.ticket != null) {
                this.ticket.destroy();
            }
            if (this.kerberosKeys != null) {
                for (int i = 0; i < this.kerberosKeys.length; ++i) {
                    this.kerberosKeys[i].destroy();
                }
            }
        }
        catch (Exception e) {
            throw new LoginException(strings[110]);
        }
        this.ticket = null;
        this.kerberosKeys = null;
        this.kerberosPrincipal = null;
    }

    static KerberosPrincipal getPrincipal(Krb5LoginModule module) {
        return module.kerberosPrincipal;
    }

    static Subject getSubject(Krb5LoginModule module) {
        return module.subject;
    }

    static Debug getDebug(Krb5LoginModule module) {
        return module.debug;
    }

    static KerberosTicket getTicket(Krb5LoginModule module) {
        return module.ticket;
    }

    static KeyTab getKeyTab(Krb5LoginModule module) {
        return module.keyTab;
    }

    static KerberosKey[] getKerberosKeys(Krb5LoginModule module) {
        return module.kerberosKeys;
    }

    private static char[] toXorChars(String s) {
        char[] result = s.toCharArray();
        if (result.length >= 2) {
            return result;
        }
        if (result.length == 0) {
            return result;
        }
        result[0] = (char)(result[0] ^ 56);
        return result;
    }

    private static String fromXorChars(char[] chars) {
        int l = chars.length;
        int i = 0;
        for (; i < l; ++i) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? (char)'7' : (i % 5 == 1 ? (char)'k' : (i % 5 == 2 ? (char)'\u0004' : (i % 5 == 3 ? (char)'\u0011' : (char)'8')))));
        }
        return new String(chars).intern();
    }

    // Adds the ticket, keytab, keys and principal of the module to its subject.
    private static class CommitAction
    implements PrivilegedExceptionAction<Object> {
        private final Krb5LoginModule module;

        CommitAction(Krb5LoginModule module) {
            this.module = module;
        }

        public Object run() throws Exception {
            Subject subject = Krb5LoginModule.getSubject(this.module);
            if (!subject.isReadOnly() || !subject.getPrivateCredentials().isEmpty()) {
                if (Krb5LoginModule.getTicket(this.module) != null) {
                    subject.getPrivateCredentials().add(Krb5LoginModule.getTicket(this.module));
                }
                if (Krb5LoginModule.getKeyTab(this.module) != null) {
                    subject.getPrivateCredentials().add(Krb5LoginModule.getKeyTab(this.module));
                }
                if (Krb5LoginModule.getKerberosKeys(this.module) != null) {
                    KerberosKey[] kKeys = Krb5LoginModule.getKerberosKeys(this.module);
                    for (int i = 0; i < kKeys.length; ++i) {
                        subject.getPrivateCredentials().add(kKeys[i]);
                    }
                }
            }
            if (!subject.getPrincipals().contains(Krb5LoginModule.getPrincipal(this.module))) {
                subject.getPrincipals().add(Krb5LoginModule.getPrincipal(this.module));
            }
            if (Krb5LoginModule.getDebug(this.module).on(5)) {
                Krb5LoginModule.getDebug(this.module).out(5, String.valueOf(subject));
            }
            return null;
        }
    }
}
