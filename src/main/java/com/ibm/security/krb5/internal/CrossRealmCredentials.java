/*
 * Obtains Kerberos service credentials from a ticket-granting ticket, including for a service in
 * another realm. Both the static obtainCredentials and the instance obtainCrossRealmCredentials
 * follow the same steps. They resolve the client and service realms, and if the realms match they
 * send one TGS request. Otherwise they walk the realm path from Realm.getRealmsList, trading each
 * intermediate ticket for the next until one leads to the service realm, then use it for the final
 * request. obtainRenewedCredentials does the realm resolution too, but only renews same-realm
 * tickets. All messages come from a string table built once in the static initializer.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;

public class CrossRealmCredentials
{
    /**
     * Set in the static initializer, so its tag carries the name of whichever thread loaded the
     * class.
     */
    private static Krb5Debug debug;
    /**
     * Filled once by the static initializer; each call site picks its message by fixed index.
     */
    private static final String[] strings;
    
    /**
     * The client realm is taken from the TGT's client, then from the TGT's server, then from the
     * configured default realm. For a foreign service realm, each hop sends a TGS request with
     * default options and no addresses. Only the final request uses the caller's kdcOptions and
     * addresses.
     */
    public static Credentials obtainCredentials(PrincipalName service, 
    Credentials tgt, KDCOptions kdcOptions, HostAddresses addresses)
    throws KrbException, Exception{
	if (service == null) {
		I18NException.throwIllegalArgumentException(strings[9]);
	}
	if (tgt == null) {
		I18NException.throwIllegalArgumentException(strings[15]);
	}
	PrincipalName s = service;
	String s_realm = s.getRealmString();
	PrincipalName c = tgt.getClient();
	String c_realm = c.getRealmString();
	Config config = Config.getInstance();
	String localRealm = config.getDefaultRealm();
	if (c_realm == null) {
		PrincipalName server = tgt.getServer();
		if (server != null) {
			c_realm = server.getRealmString();
		}
	}
	if (c_realm == null) {
		c_realm = localRealm;
	}
	// A service principal without a realm is given the client realm in place, so the caller's
	// object is changed.
	if (s_realm == null) {
		s_realm = c_realm;
		s.setRealm(s_realm);
	}
	if (c_realm.equals(s_realm)) {
		if (Krb5Debug.on(11)) {
			debug.out(11, strings[24]);
		}
		return sendStaticTgsRequest(service, tgt,
				kdcOptions, addresses);
	}
	// An empty or null path means no route is configured, so the helper is asked to raise an error
	// before the walk starts.
	String[] realmsList = Realm.getRealmsList(c_realm, s_realm);
	boolean delegate = true;
	if (realmsList == null || realmsList.length == 0) {
		if (Krb5Debug.on(11)) {
			debug.out(11, strings[27]);
		}
		I18NException.throwException(strings[8]);
	}
	Credentials credentials = null;
	Credentials currentTgt = tgt;
	int current_realm = 0;
	// Each pass asks the current realm for a ticket to the service realm. Example: path [A,B,C]
	// and service realm D. At index 0 it asks for (D,A), and if that fails it tries (C,A), then
	// (B,A). An answer whose instance is C moves the walk to index 2 with that ticket.
	while (current_realm < realmsList.length) {
		ServiceName realmTGSName = new ServiceName(strings[14], s_realm, realmsList[current_realm]);
		if (Krb5Debug.on(11)) {
			debug.out(11, (new StringBuilder(
					String.valueOf(strings[30])))
					.append(current_realm)
					.append(strings[13]).append(realmTGSName)
					.toString());
		}
		Credentials nextCreds;
		try {
			nextCreds = sendStaticTgsRequest(realmTGSName, currentTgt, null, null);
		}
		catch (Exception e) {
			nextCreds = null;
		}
		// Any exception from a request is treated like no answer, so the fallback and the stop
		// condition cover both cases.
		if (nextCreds == null) {
			if (Krb5Debug.on(11)) {
				debug.out(11, strings[22]);
			}
			// retry with the realms from the end of the path backwards
			for (int i = realmsList.length - 1; nextCreds == null && i > current_realm; i--) {
				realmTGSName = new ServiceName(strings[14],
						realmsList[i], realmsList[current_realm]);
				if (Krb5Debug.on(11)) {
					debug.out(11, (new StringBuilder(
							String.valueOf(strings[29])))
							.append(i).append(strings[13]).append(realmTGSName)
							.toString());
				}
				try {
					nextCreds = sendStaticTgsRequest(realmTGSName, currentTgt, null, null);
				}
				catch (Exception e) {
					nextCreds = null;
				}
			}
		}
		// Breaking here leaves credentials null, so the method ends in the failure branch below.
		if (nextCreds == null) {
			if (Krb5Debug.on(11)) {
				debug.out(11, strings[25]);
			}
			break;
		}
		// The instance component of the returned server names the realm this ticket leads to.
		String instance = nextCreds.getServer().getInstanceComponent();
		// Only the first ticket that fails checkDelegate is logged; after that the flag stays
		// false and the final credentials lose delegation.
		if (delegate && !nextCreds.checkDelegate()) {
			if (Krb5Debug.on(11)) {
				debug.out(11, (new StringBuilder(
						String.valueOf(strings[17])))
						.append(nextCreds.getServer()).toString());
			}
			delegate = false;
		}
		if (Krb5Debug.on(11)) {
			debug.out(11, strings[23]);
		}
		if (instance.equals(s_realm)) {
			credentials = nextCreds;
			break;
		}
		// The scan looks only past the current index. Each advance therefore strictly raises
		// current_realm, which bounds the loop by the path length. A ticket leading to a realm not
		// found ahead stops the walk.
		int i = current_realm + 1;
		do {
			if (i >= realmsList.length || instance.equals(realmsList[i])) {
				break;
			}
			i++;
		} while (true);
		if (i >= realmsList.length) {
			break;
		}
		current_realm = i;
		currentTgt = nextCreds;
		if (Krb5Debug.on(11)) {
			debug.out(11, (new StringBuilder(
					String.valueOf(strings[21]))).append(
					current_realm).toString());
		}
	}
	Credentials creds = null;
	if (credentials != null) {
		if (Krb5Debug.on(11)) {
			debug.out(11, strings[26]);
			Credentials.printKrb5Debug(credentials);
			debug.out(11, (new StringBuilder(String.valueOf(strings[28])))
					.append(s).toString());
		}
		// Failures of the final request are logged and printed but not rethrown. creds then stays
		// null and the general failure below is raised instead.
		try {
			creds = sendStaticTgsRequest(s, credentials, kdcOptions, addresses);
		}
		catch (KrbException e) {
			debug.out(11, (new StringBuilder(String.valueOf(strings[5])))
					.append(e.getMessage()).toString());
			e.printStackTrace();
			creds = null;
		}
		catch (Exception e) {
			debug.out(11, (new StringBuilder(String.valueOf(strings[5])))
					.append(e.getMessage()).toString());
			e.printStackTrace();
			creds = null;
		}
	}
	// If any hop refused delegation, resetDelegate is called on the result before it is returned.
	if (creds != null) {
		if (!delegate) {
			creds.resetDelegate();
		}
		return creds;
	} else {
		I18NException.throwException(strings[2]);
		return null;
	}
}

/**
 * A null kdcOptions is replaced by a default KDCOptions; all other optional request fields are
 * passed as null.
 */
private static Credentials sendStaticTgsRequest(PrincipalName service,
		Credentials tgt, KDCOptions kdcOptions, HostAddresses addresses)
		throws KrbException, Exception {
	KrbTgsReq request = new KrbTgsReq(kdcOptions == null ? new KDCOptions()
			: kdcOptions, tgt, service, null, null, null, null,
			addresses, null, null, null);
	return request.sendAndGetCreds();
}
 
    /**
     * Resolves realms exactly as obtainCredentials does. It renews only when client and service
     * share a realm, and returns null rather than failing when they differ.
     */
    public Credentials obtainRenewedCredentials(
	PrincipalName service,
	Credentials tgt,
	KDCOptions kdcOptions,
	HostAddresses addresses)
    throws KrbException, Exception{
	if (service == null) {
	    I18NException.throwIllegalArgumentException(strings[9]);
	}
	if (tgt == null) {
	    I18NException.throwIllegalArgumentException(strings[15]);
	}

	PrincipalName s = service;
	String s_realm = s.getRealmString();
	
	PrincipalName c = tgt.getClient();
        String c_realm = c.getRealmString();
	Config config = Config.getInstance();
	String localRealm = config.getDefaultRealm();
	if (c_realm == null) {
	    PrincipalName temp = tgt.getServer();
	    if (temp != null)
	       c_realm = temp.getRealmString();
	}
        if (c_realm == null)
            c_realm = localRealm;

	// As in the other entry points, a missing service realm is written back into the caller's
	// principal.
	if (s_realm == null) {
	    s_realm = c_realm;
	    s.setRealm(s_realm);
	}
	if (c_realm.equals(s_realm)){
	    // both in the same realm, renew credentials
	    return renewCredentials(service, tgt, kdcOptions, addresses);
	} else {
	    // cross-realm renewal is not attempted, return null
	    return null;
	}
    }

    /**
     * Instance form of the cross-realm walk: same realm resolution, backward fallback, forward
     * realm scan and delegation tracking as obtainCredentials, sending through sendTgsRequest.
     */
    public Credentials obtainCrossRealmCredentials(
	PrincipalName service,
	Credentials tgt,
	KDCOptions kdcOptions,
	HostAddresses addresses)
    throws KrbException, Exception{
	Credentials credentials  = null;

	if (service == null) {
	    	I18NException.throwIllegalArgumentException(strings[9]);
	}
	if (tgt == null) {
	    	I18NException.throwIllegalArgumentException(strings[15]);
	}

	PrincipalName s = service;
	String s_realm = s.getRealmString();
	
	PrincipalName c = tgt.getClient();
        String c_realm = c.getRealmString();
	Config config = Config.getInstance();
	String localRealm = config.getDefaultRealm();
	if (c_realm == null) {
	    PrincipalName server = tgt.getServer();
	    if (server != null)
	       c_realm = server.getRealmString();
	}
        if (c_realm == null)
            c_realm = localRealm;
	if (s_realm == null) {
	    s_realm = c_realm;
	    s.setRealm(s_realm);
	}
	System.currentTimeMillis();
	if (c_realm.equals(s_realm)){
	    // both in the same realm, just use original code
	    if (Krb5Debug.on(11)) {
		debug.out(11, strings[1]);
	    }
	    return sendTgsRequest(service, tgt,	kdcOptions, addresses);
	} else {
	    // find the path between the realms configured in the
	    // [capaths] section
	    String[] realmsList = Realm.getRealmsList(c_realm, s_realm);	    
	    boolean all_ok_so_far = true;
	    // With no configured path the walk cannot start, so the helper is asked to raise an error
	    // here.
	    if ((realmsList == null) || (realmsList.length ==0)) {
	        if (Krb5Debug.on(11)) {
	                debug.out(11, strings[12]);
	        }
	        I18NException.throwException(strings[8]);
	    }

	    // For each realm on the path, ask for a TGT to it; if that
	    // fails, the TGS is attempted from the last realm back to the
	    // current one. The walk stops once a TGT for the service realm
	    // is obtained, or when no TGS answers.
	    int i = 0;
	    Credentials tgt2 = tgt;
	    ServiceName target = null;
	    Credentials tgt_answer = null;
	    while (i < realmsList.length) {
		    target = new ServiceName(strings[14], s_realm, realmsList[i]);
                    if (Krb5Debug.on(11)) {
                    	debug.out(11, strings[16] + i + strings[13] + target);
                    }
		    try {
		    tgt_answer = sendTgsRequest(
			target,
			tgt2, 
			null, 
			null); 
		    } catch (Exception e) {
		        tgt_answer = null;
		    }
		    if (tgt_answer == null) {
		        if (Krb5Debug.on(11)) {
                    	    debug.out(11, strings[4]);
                        }
                        // Tries the path realms from last to nearest, stopping at the first that
                        // answers. The realm at index i itself is never retried.
                        for (int j = realmsList.length - 1; ((tgt_answer == null) && (j > i)); j--){
                            target = new ServiceName(strings[14], realmsList[j], realmsList[i]);
                            if (Krb5Debug.on(11)) {
                        	debug.out(11, strings[11] + j + strings[13] + target);
                            }
                            try {
                                tgt_answer = sendTgsRequest(
                                       target,
			               tgt2, 
			               null, 
			               null); 
		            } catch (Exception e) {
		                tgt_answer = null;
		            }
                        }
                    }
                    if (tgt_answer == null) {
		        if (Krb5Debug.on(11)) {
                    	    debug.out(11, strings[7]);
                        }
		        break; // failed, no point in progressing
                    }
		    // realm2 is the realm the returned ticket leads to; it decides whether to stop or
		    // where to continue.
		    String realm2 = tgt_answer.getServer().getInstanceComponent();
                    if (all_ok_so_far == true && !tgt_answer.checkDelegate()) {
		        if (Krb5Debug.on(11)) {
                        	debug.out(11, strings[17] + tgt_answer.getServer());
		        }
                        all_ok_so_far = false; // dont attempt delegation again
                    }
		    if (Krb5Debug.on(11)) {
                    	debug.out(11, strings[6]);
                    }

		    if (realm2.equals(s_realm)) {
			    credentials = tgt_answer; // save this credentials
			    break;
		    }
		    // continue from the realm the obtained TGT leads to
		    int j = i+1;
		    // Finds realm2 further along the path. If it lies behind or off the path, j reaches
		    // the length and the walk stops with credentials still null.
		    while ((j < realmsList.length) && (!realm2.equals(realmsList[j]))) {
		        j++;
		    }
		    if (j >= realmsList.length)	
		        break; // error, TGS not found
		    i = j;
		    tgt2 = tgt_answer;
		    if (Krb5Debug.on(11)) {
                	debug.out(11, strings[10] + i);	
                    }
	    }
	    Credentials temp2 = null;
	    if (credentials != null) {
	        if (Krb5Debug.on(11)) {
                    debug.out(11, strings[0]);
		    Credentials.printKrb5Debug(credentials);
		    debug.out(11, strings[3] + s);
                }	        
	        try {
	        temp2 = sendTgsRequest(s, credentials, 
	        kdcOptions, addresses);
	        } catch (KrbException ke) {
	            debug.out(11, strings[5]+ke.getMessage());
	            ke.printStackTrace();
	            temp2 = null;
	        } catch (Exception e) {
	            debug.out(11, strings[5]+e.getMessage());
	            e.printStackTrace();
	            temp2 = null;
	        }
            }
            // A null result, from a failed final request or an unfinished walk, falls through to
            // the failure helper.
            if (temp2 != null) {
                if (!all_ok_so_far) temp2.resetDelegate(); 
                return temp2;
            }
	    I18NException.throwException(strings[2]);
	    return null;
	}
    }

    /**
     * Same request shape as sendStaticTgsRequest, used by the instance methods.
     */
    private Credentials sendTgsRequest(
	PrincipalName service,
	Credentials tgt, 
	KDCOptions kdcOptions,
	HostAddresses addresses)
    throws KrbException, Exception {

        /* send a TGS request and return the credentials */
	KrbTgsReq request = new KrbTgsReq(
                kdcOptions == null ? new KDCOptions():kdcOptions,
		tgt, 
		service, 
		null, 
		null, 
		null, 
		null, 
		addresses,
		null,
		null,
		null);
    	return request.sendAndGetCreds();
   }
   
   /**
    * Same request as sendTgsRequest, except the TGT's renew-till, when present, is wrapped in a
    * new KerberosTime and included in the request.
    */
   private Credentials renewCredentials(
	PrincipalName service,
	Credentials tgt, 
	KDCOptions kdcOptions,
	HostAddresses addresses)
    throws KrbException, Exception {
    	// A separate debug object is built per call, tagged with the calling thread's name rather
    	// than the loading thread's.
    	Krb5Debug one_debug = 
            new Krb5Debug(strings[19] + Thread.currentThread().getName() + strings[20]);
        one_debug.out(11, strings[18] + tgt.getRenewTill());

        /* send a TGS request and return the credentials */
	KrbTgsReq request = new KrbTgsReq(
                kdcOptions == null ? new KDCOptions():kdcOptions,
		tgt, 
		service, 
		null, 
		null, 
		tgt.getRenewTill() == null ? 
		     null : new KerberosTime(tgt.getRenewTill()),
		null, 
		addresses,
		null,
		null,
		null);
    	return request.sendAndGetCreds();
   }
    
    static {
        // The table has 32 entries, matching the highest index used, strings[31].
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        // the strings are kept XOR-masked and unmasked once at class load
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask cycles with period five over character positions. For example, position
                // 7 uses 7 % 5 = 2, so mask 65.
                switch (pos % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 111;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning makes equal decoded entries share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // The static debug is created only after strings is assigned, because its tag is read from
        // the table.
        debug = new Krb5Debug(strings[19] + Thread.currentThread().getName() + strings[31]);
    }
}
