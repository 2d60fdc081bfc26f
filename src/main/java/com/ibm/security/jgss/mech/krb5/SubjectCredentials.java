package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

class SubjectCredentials {
    private SubjectCredentials() {
        //no op
    }

    /**
     * Return the first matching credential in the subject or null if none could be found.
     * Expired tickets met on the way are removed from a writable subject.
     *
     * @param subject the JAAS Subject
     * @param server  the name of the server to which connecting or from which accepting. null for any server.
     * @param client  the name of the client connecting or accepting. null for any client.
     * @param type    the KerberosKey, KerberosTicket or KeyTab class
     * @return the first matching credential in the subject or null if none could be found.
     */
    static <T> T getCredential(Subject subject, String server, String client, Class type) {
        return (T) findCredentials(subject, server, client, type, true);
    }

    /**
     * Return all matching credentials in the subject.
     * Expired tickets are removed from a writable subject.
     *
     * @param subject the JAAS Subject
     * @param server  the name of the server to which connecting or from which accepting. null for any server.
     * @param client  the name of the client connecting or accepting. null for any client.
     * @param type    the KerberosKey, KerberosTicket or KeyTab class
     * @return all matching credentials in the subject, or null if the subject is null.
     */
    static <T> List<T> getCredentials(Subject subject, String server, String client, Class type) {
        return (List<T>) findCredentials(subject, server, client, type, false);
    }

    private static Object findCredentials(Subject subject, String server, String client, Class type, boolean any) {
        if (subject == null) {
            return null;
        }

        List<Object> result = any ? null : new ArrayList<>();

        if (type == KerberosKey.class) {
            // the credential set may change while iterating
            synchronized (subject.getPrivateCredentials()) {
                for (KerberosKey k : subject.getPrivateCredentials(KerberosKey.class)) {
                    if (server == null || server.equals(k.getPrincipal().getName())) {
                        debug.out(5, strings[5] + k.getPrincipal() + "" + k.getKeyType() + "");
                        if (any) {
                            return k;
                        }

                        if (server == null) {
                            server = k.getPrincipal().getName();
                        }

                        result.add(k);
                    }
                }
            }

            return result;
        }

        if (type == KerberosTicket.class) {
            // the credential set may change while iterating
            Set<Object> synchSet = subject.getPrivateCredentials();
            synchronized (synchSet) {
                for (Iterator<Object> it = synchSet.iterator(); it.hasNext(); ) {
                    Object o = it.next();
                    if (o instanceof KerberosTicket) {
                        KerberosTicket tgt = (KerberosTicket) o;
                        debug.out(5, strings[4] + tgt.getClient() + strings[3] + tgt.getServer() + strings[1] + tgt.getEndTime());
                        if (!tgt.isCurrent()) {
                            if (!subject.isReadOnly()) {
                                it.remove();
                                try {
                                    tgt.destroy();
                                    debug.out(5, strings[2] + tgt);
                                } catch (DestroyFailedException e) {
                                    debug.out(5, strings[0] + e);
                                }
                            }
                        } else if ((server == null || tgt.getServer().getName().equals(server)) && (client == null || client.equals(tgt.getClient().getName()))) {
                            if (any) {
                                return tgt;
                            }

                            if (client == null) {
                                client = tgt.getClient().getName();
                            }

                            if (server == null) {
                                server = tgt.getServer().getName();
                            }

                            result.add(tgt);
                        }
                    }
                }
            }

            return result;
        }

        if (type == KeyTab.class) {
            synchronized (subject.getPrivateCredentials()) {
                for (Object o : subject.getPrivateCredentials(type)) {
                    if (any) {
                        return o;
                    }
                    result.add(o);
                }
            }

            return result;
        }

        return result;
    }

    private static Debug debug;

    private static final String strings[] = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static {
        debug = new Debug(null);
    }

    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
