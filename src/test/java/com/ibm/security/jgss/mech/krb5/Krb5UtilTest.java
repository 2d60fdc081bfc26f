package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;

import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.junit.Test;

public class Krb5UtilTest {

    // a Ticket for krbtgt/TEST.REALM@TEST.REALM, enc-part etype 18 with cipher 01020304
    private static final byte[] TICKET = HexFormat.of().parseHex("61473045a003020105a10c1b0a544553542e5245414c4d"
            + "a21f301da003020102a11630141b066b72627467741b0a544553542e5245414c4da30f300da003020112a206040401020304");

    @Test
    public void credentialsToTicketAndBack() throws Exception {
        Ticket t = new Ticket(TICKET);
        byte[] key = new byte[32];
        key[0] = 7;
        boolean[] flags = new boolean[32];
        flags[1] = true; // forwardable
        flags[8] = true; // renewable
        Date[] times = { new Date(1700000000000L), new Date(1700000001000L), new Date(1700036000000L),
            new Date(1700600000000L) };
        InetAddress[] addresses = { InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }) };
        Credentials creds = new Credentials(t, new PrincipalName("user@TEST.REALM"), t.getServer(),
                new EncryptionKey(key, 18, null), new TicketFlags(flags), new KerberosTime(times[0]),
                new KerberosTime(times[1]), new KerberosTime(times[2]), new KerberosTime(times[3]),
                new HostAddresses(addresses));

        KerberosTicket ticket = Krb5Util.credsToTicket(creds);
        assertArrayEquals(TICKET, ticket.getEncoded());
        assertEquals("user@TEST.REALM", ticket.getClient().getName());
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", ticket.getServer().getName());
        assertArrayEquals(key, ticket.getSessionKey().getEncoded());
        assertEquals(18, ticket.getSessionKeyType());
        assertArrayEquals(flags, ticket.getFlags());
        assertArrayEquals(times, new Date[] { ticket.getAuthTime(), ticket.getStartTime(), ticket.getEndTime(),
            ticket.getRenewTill() });
        assertArrayEquals(addresses, ticket.getClientAddresses());

        Credentials back = Krb5Util.ticketToCreds(ticket);
        assertArrayEquals(TICKET, back.getEncoded());
        assertEquals(creds.getClient(), back.getClient());
        assertEquals(creds.getServer(), back.getServer());
        assertArrayEquals(key, back.getSessionKey().getBytes());
        assertEquals(18, back.getSessionKey().getEType());
        assertArrayEquals(flags, back.getFlags());
        assertArrayEquals(times, new Date[] { back.getAuthTime(), back.getStartTime(), back.getEndTime(),
            back.getRenewTill() });
        assertArrayEquals(addresses, back.getClientAddresses());
    }

    @Test(timeout = 60000)
    public void keysFromJavaxKeyTabAreThePrincipalsOnly() throws Exception {
        assumeTrue(new File("/usr/bin/ktutil").canExecute());
        String key128 = "000102030405060708090a0b0c0d0e0f";
        String key256 = key128 + "101112131415161718191a1b1c1d1e1f";
        File file = File.createTempFile("krb5util", ".keytab");
        file.delete();
        ktutil("addent -key -p svc/test@TEST.REALM -k 3 -e aes128-cts-hmac-sha1-96", key128,
                "addent -key -p svc/test@TEST.REALM -k 3 -e aes256-cts-hmac-sha1-96", key256,
                "addent -key -p other@TEST.REALM -k 1 -e aes128-cts-hmac-sha1-96", key128,
                "wkt " + file.getPath(), "quit");
        try {
            KeyTab keyTab = KeyTab.getInstance(file);
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, new PrincipalName("svc/test@TEST.REALM"));
            assertEquals(2, keys.length);
            assertArrayEquals(HexFormat.of().parseHex(key128), EncryptionKey.findKey(17, 3, keys).getBytes());
            assertArrayEquals(HexFormat.of().parseHex(key256), EncryptionKey.findKey(18, 3, keys).getBytes());
            assertEquals(0, Krb5Util.keysFromJavaxKeyTab(keyTab, new PrincipalName("absent@TEST.REALM")).length);
        } finally {
            file.delete();
        }
    }

    // answers the prompts of ktutil (each ends in ": ", unbuffered by stdbuf) one line at a time;
    // setsid leaves it no terminal to read the key from
    private static void ktutil(String... lines) throws Exception {
        Process p = new ProcessBuilder("setsid", "stdbuf", "-o0", "ktutil").redirectErrorStream(true).start();
        InputStream out = p.getInputStream();
        OutputStream in = p.getOutputStream();
        for (String line : lines) {
            for (int c = 0, last = 0; c != -1 && !(last == ':' && c == ' '); last = c, c = out.read()) {
            }
            in.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            in.flush();
        }
        in.close();
        p.waitFor();
    }
}
