package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.ServiceCreds;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.CrossRealmCredentials;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;

/**
 *  This Credentials class represents KERBEROS V5 credentials.
 *
 * @see PrincipalName
 */

public class Credentials  {

    Ticket ticket;
    PrincipalName client;
    PrincipalName server;
    EncryptionKey sessionKey;
    TicketFlags ticketFlags;
    KerberosTime authTime;     // optional
    KerberosTime startTime;    // optional
    KerberosTime endTime;
    KerberosTime renewTill;    // optional
    HostAddresses clientAddresses;  // optional

    // this is for service keys from a keytab.
    EncryptionKey[] serviceKeys;

    private ServiceCreds serviceCreds;

    private static com.ibm.security.krb5.internal.ccache.CredentialsCache cache = null;

    private static boolean nativeLoaded = false;
    private static boolean nativeLoadAttempted = false;

    //
    // Native methods
    //

    private static native Credentials acquireDefaultNativeCreds0();
    private static native Credentials acquireDefaultNativeCreds();

    public Credentials(Ticket new_ticket, PrincipalName new_client,
                       PrincipalName new_server,
                       EncryptionKey new_sessionKey,
                       TicketFlags new_flags,
                       KerberosTime new_authTime, KerberosTime new_startTime,
                       KerberosTime new_endTime, KerberosTime new_renewTill,
                       HostAddresses new_cAddr) {
        ticket = new_ticket;
        client = new_client;
        server = new_server;
        sessionKey = new_sessionKey;
        ticketFlags = new_flags;
        authTime = new_authTime;
        startTime = new_startTime;
        endTime = new_endTime;
        renewTill = new_renewTill;
        clientAddresses = new_cAddr;
    }

    public Credentials(byte[] new_ticket, String new_client,
                       String new_server,
                       byte[] new_sessionKey,
                       int keyType,
                       boolean[] new_flags,
                       Date new_authTime, Date new_startTime,
                       Date new_endTime, Date new_renewTill,
                       InetAddress[] new_cAddr)
        throws KrbException, IOException {
        this(new Ticket(new_ticket),
             new PrincipalName(new_client),
             new PrincipalName(new_server),
             new EncryptionKey(keyType, new_sessionKey),
             new_flags==null?null:new TicketFlags(new_flags),
             new_authTime==null?null:new KerberosTime(new_authTime),
             new_startTime==null?null:new KerberosTime(new_startTime),
             new_endTime==null?null:new KerberosTime(new_endTime),
             new_renewTill==null?null:new KerberosTime(new_renewTill),
             new_cAddr==null?null:new HostAddresses(new_cAddr));
    }

    /**
     * Constructor with no session key, start time, auth time, renew time,
     * our addresses, given service keys from a non-default keytab file.
     *
     * @param client the client name.
     * @param serviceKey the service key of a customized keytab.
     * @exception IllegalArgumentException
     *                       if parameter principal or encryptionKey is null.
     */
    public Credentials(PrincipalName client, EncryptionKey serviceKey)
        throws RealmException {
        super();
        //
        // Local check
        //
        if (client == null)
            I18NException.throwIllegalArgumentException(strings[26]);

        if (serviceKey == null)
            I18NException.throwIllegalArgumentException(strings[28]);

        this.client = client;
        serviceKeys = new EncryptionKey[1];
        serviceKeys[0] = (EncryptionKey)serviceKey.clone();

        if (Krb5Debug.on(Krb5Debug.KDC)) {
            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.KDC, strings[27] +
                  EncryptedData.encTypeToString(serviceKeys[0].getEType()));
        }
    }

    /**
     * Constructor given the client principal name and the first service
     * key from a customized keytab file.
     *
     * @param client the client name.
     * @param serviceKey the service key of a customized keytab.
     * @exception RealmException if some error occurs while parsing
     *                           the specified principal name.
     * @exception IllegalArgumentException
     *                       if parameter principal or encryptionKey is null.
     */
    public Credentials(String client, EncryptionKey serviceKey)
        throws RealmException {
        this (new PrincipalName(client), serviceKey);
    }

    /**
     * Constructor given the client principal name and the service
     * keys from a customized keytab file.
     *
     * @param client the client name.
     * @param serviceKeys the service keys of a customized keytab.
     * @exception RealmException if some error occurs while parsing
     *                           the specified principal name.
     * @exception IllegalArgumentException
     *                       if parameter principal or encryptionKey is null.
     */
    public Credentials(String client, EncryptionKey[] serviceKeys)
        throws RealmException {
        this (new PrincipalName(client), serviceKeys);
    }

    /**
     * Constructor given the client principal name and the service
     * keys from a customized keytab file.
     *
     * @param client the client name.
     * @param creds contains all the service keys of a customized keytab.
     * @exception RealmException if some error occurs while parsing
     *                           the specified principal name.
     * @exception IllegalArgumentException
     *                       if parameter principal or encryptionKey is null.
     */
    public Credentials(String client, ServiceCreds creds)
        throws RealmException {
        super();

        //
        // Local check
        //
        if (client == null)
            I18NException.throwIllegalArgumentException(strings[26]);

        if (creds == null)
            I18NException.throwIllegalArgumentException(strings[28]);

        this.client = new PrincipalName(client);
        this.serviceCreds = creds;
    }

    /**
     * Constructor given the client principal name and an array of service
     * keys, each from a customized keytab file.
     *
     * @param client the client name.
     * @param serviceKeys the array of service keys.
     * @exception IllegalArgumentException
     *                       if parameter principal or encryptionKey is null.
     */
    public Credentials(PrincipalName client, EncryptionKey[] serviceKeys)
        throws RealmException {

        super();

        //
        // Local check
        //
        if (client == null)
            I18NException.throwIllegalArgumentException(strings[26]);

        if (serviceKeys == null)
            I18NException.throwIllegalArgumentException(strings[28]);

        this.client = client;
        this.serviceKeys = new EncryptionKey[serviceKeys.length];
        for (int i = 0; i < serviceKeys.length; i++) {
            this.serviceKeys[i] = (EncryptionKey) serviceKeys[i].clone();
        }

        if (Krb5Debug.on(Krb5Debug.KDC)) {
            Krb5Debug d = new Krb5Debug(strings[1] +
                                        Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.KDC,
                  strings[44] + serviceKeys.length + strings[43]);
            for (int i = 0; i < serviceKeys.length; i++) {
                d.out(Krb5Debug.KDC,
                      strings[42] + (i+1) +
                      strings[41] +
                      EncryptedData.encTypeToString(this.serviceKeys[i].getEType()));
            }
        }
    }

    public final PrincipalName getClient() {
        if (Krb5Debug.on(Krb5Debug.KDC)) {
            new Krb5Debug(strings[1] + Thread.currentThread().getName() + "");
        }
        return client;
    }

    public final PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        if (sessionKey == null) {
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + "");
                d.out(Krb5Debug.KDC, strings[34]);
            }

            if (serviceKeys != null) {
                return (EncryptionKey) serviceKeys[0].clone();
            } else {
                if (Krb5Debug.on(Krb5Debug.KDC)) {
                    Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + "");
                    d.out(Krb5Debug.KDC, strings[35]);
                }
                return null;
            }
        } else {
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);

                // the key material itself is not written to the debug output
                d.out(Krb5Debug.KDC, strings[33]
                      + (sessionKey != null? EncryptedData.encTypeToString(sessionKey.getEType()): "")
                      );
            }

            return sessionKey;
        }
    }

    public final Date getStartTime() {
        if (startTime != null) {
            return startTime.toDate();
        } else {
            return null;
        }
    }

    public final Date getEndTime() {
        if (endTime != null) {
            return endTime.toDate();
        } else {
            return null;
        }
    }

    public final Date getRenewTill() {
        if (renewTill != null) {
            return renewTill.toDate();
        } else {
            return null;
        }
    }

   /**
    * Return the ticket flags or null if unknown
    */
    public final boolean[] getFlags() {
        if (ticketFlags == null) {
            return null;
        } else {
            return ticketFlags.toBooleanArray();
        }
    }

    public final InetAddress[] getClientAddresses() {
        if (clientAddresses == null) {
            return null;
        } else {
            return clientAddresses.getInetAddresses();
        }
    }

    public final byte[] getEncoded() {
        byte[] bytes = null;

        try {
            bytes = ticket.asn1Encode();
        } catch (Asn1Exception e) {
            if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.KDC, e);
            }
        } catch (IOException e) {
            if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.KDC, e);
            }
        }

        return bytes;
    }

    public boolean isRenewable() {
        return ticketFlags.get(8);
    }
    public boolean isForwardable() {
        return ticketFlags.get(1);
    }

    public Ticket getTicket() {
        if (Krb5Debug.on(Krb5Debug.KDC)) {
            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + "");
            d.out(Krb5Debug.KDC, strings[37]);
        }
        return ticket;
    }
    public TicketFlags getTicketFlags() {
        return ticketFlags;
    }

    public boolean checkDelegate() {
        boolean result = false;
        try {
            result = ticketFlags.get(13);
        } catch (Exception e) {
        }
        return result;
    }

    public void resetDelegate() {
        // not allow to delegate again
        ticketFlags.set(13, false);
    }

    public Credentials renew() throws KrbException, IOException {
        KDCOptions options = new KDCOptions();
        boolean[] bFlags = ticketFlags.toBooleanArray();
        // set the options(flags) using the tickets flags
        for (int i = 1; i < 6; i++) {
            options.set(i, bFlags[i]);
        }
        // request renewal of a renewable ticket
        options.set(30, true);
        options.set(8, true);
        KrbTgsReq tgsReq = new KrbTgsReq(options,this,server,null,null,
                                         null, null, clientAddresses,null, null, null);
        return tgsReq.sendAndGetCreds();
    }

   /**
     * Retrieves tgt credentials
     * @param principal the client principal
     * @param fileName the credentials cache file name
     * @exception   KrbException, IOException
     * @return credential
     */

   public static Credentials acquireTGTFromCache(PrincipalName principal, String fileName)
   throws KrbException, IOException {
        com.ibm.security.krb5.internal.ccache.CredentialsCache cache =
                    com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance(principal, fileName);
        if (cache == null)
            return null;
        else {
           return cache.getDefaultCredentials().toCredentials();
        }
   }


   /**
     * Retrieves tgt credentials
     * @param principal the client principal
     * @param stream the credentials cache content
     * @exception  KrbException, IOException
     * @return credential
     */

   public static Credentials acquireTGTFromCache(PrincipalName principal, InputStream stream)
   throws KrbException, IOException {
        com.ibm.security.krb5.internal.ccache.CredentialsCache cache =
                    com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance(principal, stream);
        if (cache == null)
            return null;
        else {
           return cache.getDefaultCredentials().toCredentials();
        }
   }

   /**
     * Retrieves the default credentials from the default cache, or else
     * from the native cache.
     * @return credential
     */
   public static synchronized Credentials acquireDefaultCreds() {
        Credentials result = null;

        cache = com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance();

        if (cache != null) {
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
                d.out(Krb5Debug.KDC, strings[32]);
            }
            result = cache.getDefaultCredentials().toCredentials();
        } else {
            result = getDefaultNativeCreds();
        }
        return result;
    }

    /**
     * Acquires credential for client principal.
     * @param principal name
     * @return credential
     */

    static Credentials acquireCredsForPrincipal(String principal)
    {
        return acquireCreds(principal, null);
    }
   /*
    * Return the Credentials object for a given client principal and
    * a given realm; otherwise return null.
    */
    public static Credentials acquireCreds(String clientPrincipalName,
                                           String realmName)
    {
        PrincipalName clientPrincipal;
        Credentials creds = null;

        try {
            clientPrincipal = new PrincipalName(clientPrincipalName);
            String realm = realmName;
            if (realm == null)
                realm = Config.getInstance().getDefaultRealm();
            if (clientPrincipal.getRealm() == null) {
                if (realm != null) {

                    clientPrincipal.setRealm(realm);
                }
            } else if (realm == null) {
                realm = clientPrincipal.getRealmString();
            }
            if (realm != null) {
                creds = acquireFromCache(clientPrincipal, realm, null, null);
            }
        } catch (Exception e) {
        }
        return creds;
    }

    /**
     * Retrieves service credentials based on keytab or default keytab.
     * @param serverPrincipal the service principal
     * @param customKeytabFile the customized keytab, or null for the default one
     * @exception IOException due to keytab access
     * @return Credential returned
     */
    public static Credentials getServiceCreds(String serverPrincipal,
            File customKeytabFile)
            throws IOException, IllegalArgumentException {
        PrincipalName serverName = null;
        Credentials serviceCredentials = null;

        if (serverPrincipal != null) {
            try {
                serverName = new PrincipalName(serverPrincipal);
                if (serverName.getRealm() == null) {
                    String realm = Config.getInstance().getDefaultRealm();
                    if (realm != null) {
                        serverName.setRealm(realm);
                    } else {
                        // We cannot determine the complete name of the service
                        // needed to obtain the credentials, return null
                        return null;
                    }
                }
            } catch (Exception e) {
                if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
                    Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
                    d.out(Krb5Debug.KDC,
                          strings[47] + serverPrincipal + strings[13]
                          +e.toString());
                }
                return null;
            }
        }

        com.ibm.security.krb5.internal.ktab.KeyTab ktab = null;
        if (customKeytabFile == null) {
            ktab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance();
        } else {
            ktab = com.ibm.security.krb5.internal.ktab.KeyTab.getInstance(customKeytabFile);
        }
        if (ktab != null) {
            if (serverName == null) {
                KeyTabEntry ktEntry = ktab.getEntry((PrincipalName) null);
                if (ktEntry == null) return null;
                PrincipalName serviceName = ktEntry.getService();
                if (serviceName == null) return null;
                serverName = serviceName;
            }
            try {
                EncryptionKey[] serviceKeys = ktab.getAllKeys(serverName);
                if (serviceKeys == null || serviceKeys.length <= 0) {
                    I18NException.throwIllegalArgumentException(strings[45],
                              new String[] { serverName.toString(), ktab.tabName()});
                }
                serviceCredentials = new Credentials(serverName, serviceKeys);
            }  catch (Exception e) {
                if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
                    Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
                    d.out(Krb5Debug.KDC,
                          strings[46] + e.toString());
                }
                serviceCredentials = null;
            }
        }
        return serviceCredentials;
    }

    /**
     * Get server credentials from keytab entry
     * @param serverName the service principal
     * @param inKeyTabFile the keytab content
     * @exception IOException
     * @exception KrbException
     * @return credentials
     */
    public static Credentials getServiceCreds(
         PrincipalName serverName,
         InputStream inKeyTabFile)
        throws IOException, KrbException  {
        // Decode the keytab entries from the stream
        com.ibm.security.krb5.internal.ktab.KeyTabReader ktabIs = new com.ibm.security.krb5.internal.ktab.KeyTabReader(inKeyTabFile);
        if (serverName == null) {
            KeyTabEntry ktEntry = ktabIs.getEntry(serverName);
            if (ktEntry == null) return null;
            PrincipalName serviceName = ktEntry.getService();
            if (serviceName == null) return null;
            serverName = serviceName;
        }
        EncryptionKey[] serviceKeys = ktabIs.getAllKeys(serverName);
        if (serviceKeys == null || serviceKeys.length <= 0) {
            I18NException.throwIllegalArgumentException(strings[45],
                      new String[] { serverName.toString(), inKeyTabFile.toString()});
        }
        return new Credentials(serverName, serviceKeys);
    }

    /**
     * Gets Kerberos credentials from Cache
     * @param client the client principal
     * @param realm the realm
     * @param cacheName the cache name
     * @param options the login options
     * @return credential, or null
     */
    private static synchronized Credentials acquireFromCache(PrincipalName client,
                                                String realm,
                                                String cacheName,
                                                LoginOptions options)
    {
        PrincipalName sName;
        Realm r;
        com.ibm.security.krb5.internal.ccache.Credentials cCred = null;
        Credentials result = null;

        try {
            if (client != null && realm != null) {

                sName = new PrincipalName(strings[30] + realm + '@' +
                                          realm);

                r = new Realm(realm);

                if (cacheName == null)
                    cache = com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance(client);
                else
                    cache = com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance(client, cacheName);
                // check the client principal name
                if (cache != null) {
                    if (!cache.getPrimaryPrincipal().match(client)) {
                        cache = null;
                    }
                }

                if (cache == null) {
                        if (cacheName == null)
                            cache = com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance(client);
                        else
                            cache = com.ibm.security.krb5.internal.ccache.CredentialsCache.getInstance(client, cacheName);
                }

                if (cache != null && cache.getCredentialsList() != null) {

                    cCred = cache.getCredentials(options, sName, r);
                    if (cCred != null && cCred.isValid()) {
                        if (Krb5Debug.on(Krb5Debug.KDC)) {
                            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
                            d.out(Krb5Debug.KDC, strings[29]);
                        }
                        result = cCred.toCredentials();
                    }
                }
            } // end if
        } catch (Exception e) {
            result = null;
        }
        if (result == null) cache = null;

        return result;
    }

   /**
     * Acquire service credentials
     * @param service the service principal name
     * @param ccreds the client credentials
     * @return credentials of the server
     * @throws Exception
     */

   public static Credentials acquireServiceCreds(
                  String service,
                  Credentials ccreds)
                  throws Exception {
        return acquireServiceCreds(new ServiceName(service), ccreds, null,null);
   }

    /**
     * Acquire service credentials with no KDC options and no addresses
     * @param serviceName the service principal name
     * @param clientCredentials the client credentials
     * @return credentials for the server
     * @throws Exception
     */
    public static Credentials acquireServiceCreds(
            PrincipalName serviceName,
            Credentials clientCredentials)
            throws Exception {

        return acquireServiceCreds(serviceName, clientCredentials, null, null);
    }

    public static Credentials acquireServiceCreds(
            PrincipalName serviceName,
            Credentials clientCredentials,
            KDCOptions option,
            HostAddresses hostAddress)
            throws KrbException, Exception {
         Credentials theCreds = CrossRealmCredentials.obtainCredentials(
                          serviceName, clientCredentials, option, hostAddress);
         if (theCreds != null &&
             Krb5Debug.on(Krb5Debug.KDC)) {
            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.KDC, strings[31]);
            d.out(Krb5Debug.KDC, strings[31]);
            d.out(Krb5Debug.KDC, strings[22]);
            d.out(Krb5Debug.KDC, strings[24]+theCreds.client.toString());
            d.out(Krb5Debug.KDC, strings[17]+theCreds.server.toString());
            d.out(Krb5Debug.KDC, strings[21]+theCreds.ticket.getRealm().toString());
            d.out(Krb5Debug.KDC, strings[23]+theCreds.ticket.getServer().toString());
            if (theCreds.startTime != null) {
                d.out(Krb5Debug.KDC, strings[19]+theCreds.startTime.getTime());
            } else {
                d.out(Krb5Debug.KDC, strings[25]);
            }
            if (theCreds.endTime != null) {
                d.out(Krb5Debug.KDC, strings[20]+theCreds.endTime.getTime());
            } else {
                d.out(Krb5Debug.KDC, strings[18]);
            }
            d.out(Krb5Debug.KDC, strings[15]);
         }
         return theCreds;
    }

    /**
     * This method attempts to get the credentials for the service
     * indicated by the name using the TGT of this credentials object.
     *
     * @param service the service's principal name.
     * @param kdcOption the KDC options for requesting the service ticket.
     * @param hostAddress the client addresses.
     * @return the credentials for the service.
     * @exception KrbException if something went wrong.
     */
    public Credentials acquireSvcCreds(PrincipalName service,
                                KDCOptions kdcOption,
                                HostAddresses hostAddress) throws
                                    KrbException, Exception {


        Credentials theCreds = new CrossRealmCredentials().
                               obtainCrossRealmCredentials(
                               service, this, kdcOption, hostAddress);

        if (theCreds != null && Krb5Debug.on(Krb5Debug.KDC)) {

            Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.KDC, strings[16]);
            d.out(Krb5Debug.KDC, strings[16]);
            d.out(Krb5Debug.KDC, strings[22]);
            d.out(Krb5Debug.KDC, strings[24]+theCreds.client.toString());
            d.out(Krb5Debug.KDC, strings[17]+theCreds.server.toString());
            d.out(Krb5Debug.KDC, strings[21]+theCreds.ticket.getRealm().toString());
            d.out(Krb5Debug.KDC, strings[23]+theCreds.ticket.getServer().toString());
            if (theCreds.startTime != null) {
                d.out(Krb5Debug.KDC, strings[19]+theCreds.startTime.getTime());
            } else {
                d.out(Krb5Debug.KDC, strings[25]);
            }
            if (theCreds.endTime != null) {
                d.out(Krb5Debug.KDC, strings[20]+theCreds.endTime.getTime());
            } else {
                d.out(Krb5Debug.KDC, strings[18]);
            }
            d.out(Krb5Debug.KDC, strings[15]);
        }

        return theCreds;
    }

    /**
     * This method returns the credentials cache last used.
     * @return the credentials cache.
     */
    public com.ibm.security.krb5.internal.ccache.CredentialsCache getCache() {
        return cache;
    }

    public EncryptionKey getServiceKey() {
        return serviceKeys != null? (EncryptionKey) serviceKeys[0].clone(): null;
    }

    public EncryptionKey getServiceKey(int eType) {
        EncryptionKey[] keys = getServiceKeys(eType);
        return keys != null? keys[0]: null;
    }

    /**
     * Get the service keys of a specific eType.
     * @see Credentials#getServiceKeys() Credentials.getServiceKeys()
    */
    public EncryptionKey[] getServiceKeys(int eType) {
        if (serviceCreds != null)
            return serviceCreds.getEKeys();

        if (serviceKeys == null) return null;

        EncryptionKey[] newServiceKeys = new EncryptionKey[serviceKeys.length];
        int keyCount = 0;
        for (int i = 0; i < serviceKeys.length; i++) {
            if (serviceKeys[i].getEType() == eType) {
                newServiceKeys[keyCount++] = (EncryptionKey) serviceKeys[i].clone();
            }
        }

        return keyCount == 0? null: Arrays.copyOf(newServiceKeys, keyCount);
    }

    /**
     * Get a copy of the array of service keys. The result array contains
     * clones of the keys, so any modification will not propagate back to
     * the original keys.
    */
    public EncryptionKey[] getServiceKeys() {
        if (serviceKeys == null) return null;

        EncryptionKey[] es = new EncryptionKey[serviceKeys.length];
        for (int i = 0; i < serviceKeys.length; i++)
            es[i] = (EncryptionKey) serviceKeys[i].clone();
        return es;
    }

    public void setServiceKey(EncryptionKey serviceKey) throws Exception {
        if (serviceKey == null)
            I18NException.throwException(strings[28]);
        if (serviceKeys != null)
            I18NException.throwException(strings[38]);

        serviceKeys = new EncryptionKey[1];
        serviceKeys[0] = (EncryptionKey) serviceKey.clone();
    }

    /**
     * Set the service keys. The array contains clones of the keys.
     * (It is safe to change <code>serviceKeys</code> after the call)
    */
    public void setServiceKeys(EncryptionKey[] serviceKeys) throws Exception {
        if (serviceKeys == null)
            I18NException.throwException(strings[28]);
        if (this.serviceKeys != null)
            I18NException.throwException(strings[38]);

        this.serviceKeys = new EncryptionKey[serviceKeys.length];
        for (int i = 0; i < this.serviceKeys.length; i++)
            this.serviceKeys[i] = (EncryptionKey) serviceKeys[i].clone();
    }

    /**
     * This method prints the major attributes of a Kerberos tgt
     * @param tgt
     */
    public static void printKrb5Debug(Credentials tgt) {
      System.out.println(strings[22]);
      System.out.println(strings[24]+((tgt.client!=null)?tgt.client.toString():""));
      System.out.println(strings[17]+((tgt.server!=null)?tgt.server.toString():""));
      if (tgt.ticket != null) {
          System.out.println(strings[21]+tgt.ticket.getRealm().toString());
          System.out.println(strings[23]+tgt.ticket.getServer().toString());
      }
      if (tgt.startTime != null) {
         System.out.println(strings[19]+tgt.startTime.getTime());
      } else {
          System.out.println(strings[25]);
      }
      if (tgt.endTime != null) {
        System.out.println(strings[20]+tgt.endTime.getTime());
      } else {
          System.out.println(strings[18]);
      }
      System.out.println(strings[15]);
    }

    static private synchronized void loadNativeLibrary() {
        if (nativeLoaded || nativeLoadAttempted) {
            return;
        } else {
            nativeLoadAttempted = true;
        }
        try {
            AccessController.doPrivileged(new NativeLibLoader());
            nativeLoaded = true;
        } catch (PrivilegedActionException pae) {
            Exception e = pae.getException();
            if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
                e.printStackTrace();
                Krb5Debug d = new Krb5Debug(strings[39]);
                d.out(Krb5Debug.KDC, strings[40] + e);
            }
        } catch (Exception e) {
            if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
                e.printStackTrace();
                Krb5Debug d = new Krb5Debug(strings[39]);
                d.out(Krb5Debug.KDC, strings[40] + e);
            }
        }
    }
    //
    // native method entry
    //
    public static Credentials getDefaultNativeCreds() {
        if (!(getSystemProperty(strings[14])).startsWith(strings[7])) {
                return null;
        }

        loadNativeLibrary();
        Credentials result = null;
        Krb5Debug d = new Krb5Debug(strings[1] + Thread.currentThread().getName() + strings[13]);

        if (nativeLoaded) {
            if (isNativeCacheEnabled()) {
                d.out(Krb5Debug.KDC, strings[9]);
                result = acquireDefaultNativeCreds0();
            } else {
                d.out(Krb5Debug.KDC, strings[10]);
                result = acquireDefaultNativeCreds();
            }

            if (Krb5Debug.on(Krb5Debug.KDC) && result != null) {
                d.out(Krb5Debug.KDC, strings[2]);
                if (result.client != null) {
                    d.out(Krb5Debug.KDC, strings[0]+result.client.getName());
                    d.out(Krb5Debug.KDC, strings[4]+result.client.getRealm());
                }
                if (result.authTime != null) {
                    d.out(Krb5Debug.KDC, strings[3]+result.authTime.getTime());
                }
                if (result.ticket != null) {
                    d.out(Krb5Debug.KDC, strings[12]+result.ticket.getRealm());
                }
            }

            if (result != null && result.ticket != null) {
                Realm realm = result.ticket.getRealm();
                if (realm != null) {
                    try {
                        Config.getInstance().resetDefaultRealm(realm.toString());
                    } catch (KrbException ke) {
                        if (Krb5Debug.on(Krb5Debug.KDC))
                            d.out(Krb5Debug.KDC, strings[11]);
                    }
                    if (result.client != null && result.client.getRealm() == null) {
                        if (Krb5Debug.on(Krb5Debug.KDC))
                            d.out(Krb5Debug.KDC, strings[8] + realm.toString());
                        try {
                            result.client.setRealm(realm.toString());
                        } catch (RealmException re) {
                            if (Krb5Debug.on(Krb5Debug.KDC))
                                d.out(Krb5Debug.KDC, strings[6]);
                        }
                    }
                }
            }
        } else {
            if (Krb5Debug.on(Krb5Debug.KDC)){
                d.out(Krb5Debug.KDC, strings[5]);
            }
        }

        return result;
    }

    public Date getAuthTime() {
        if (authTime == null) {
            return null;
        } else {
            return authTime.toDate();
        }
    }

    static private boolean isNativeCacheEnabled() {
        return ((String) AccessController.doPrivileged
            (new NativeCheckAction())).equalsIgnoreCase(strings[36]);
    }

    static private String getSystemProperty(String propName) {
        return AccessController.doPrivileged
            (new PropertyAction(propName));
    }

    /***********************************/
    //    Encoded message strings
    /***********************************/
    private static final String[] strings = new String[48];
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Each character is XORed with a key that cycles over five values.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 58; break;
                case 1: key = 73; break;
                case 2: key = 25; break;
                case 3: key = 100; break;
                default: key = 39; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
/* end class Credentials */
