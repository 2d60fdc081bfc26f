/*
 * Checks that Krb5Util.keysFromJavaxKeyTab returns only the keys of the requested principal from a
 * javax KeyTab. The test builds a real keytab file by answering the prompts of the external ktutil
 * program. It adds two entries for one service principal and one entry for another principal. It
 * then loads the file with KeyTab.getInstance and looks up the returned keys by etype and version
 * through EncryptionKey.findKey. Where ktutil is not present, the test is skipped instead of
 * failing.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.security.auth.kerberos.KeyTab;

import org.junit.Test;

public class Krb5UtilTest {

    @Test(timeout = 60000)
    public void keysFromJavaxKeyTabAreThePrincipalsOnly() throws Exception {
        // assumeTrue turns a missing or non-executable ktutil into a skipped test rather than a
        // failure.
        assumeTrue(new File("/usr/bin/ktutil").canExecute());
        String key128 = "000102030405060708090a0b0c0d0e0f";
        String key256 = key128 + "101112131415161718191a1b1c1d1e1f";
        File file = File.createTempFile("krb5util", ".keytab");
        // createTempFile is used only to get a unique path; the empty file is removed before
        // ktutil writes the keytab there.
        file.delete();
        // Each addent command is followed by its key in hex, which answers ktutil's key prompt.
        // Both svc/test entries share kvno 3, so the etype alone tells them apart. The final
        // "quit" ends the session.
        ktutil("addent -key -p svc/test@TEST.REALM -k 3 -e aes128-cts-hmac-sha1-96", key128,
                "addent -key -p svc/test@TEST.REALM -k 3 -e aes256-cts-hmac-sha1-96", key256,
                "addent -key -p other@TEST.REALM -k 1 -e aes128-cts-hmac-sha1-96", key128,
                "wkt " + file.getPath(), "quit");
        try {
            KeyTab keyTab = KeyTab.getInstance(file);
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, new PrincipalName("svc/test@TEST.REALM"));
            assertEquals(2, keys.length);
            // Etype 17 must give back the aes128 key bytes and 18 the aes256 ones, matching the -e
            // options given to ktutil.
            assertArrayEquals(HexFormat.of().parseHex(key128), EncryptionKey.findKey(17, 3, keys).getBytes());
            assertArrayEquals(HexFormat.of().parseHex(key256), EncryptionKey.findKey(18, 3, keys).getBytes());
            // A principal with no entries yields an empty array, not null.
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
            // Reads one byte at a time until a ':' is directly followed by ' ', or the stream ends
            // (-1); last holds the previous byte. For output "ktutil:  " it stops at the first
            // space after the colon.
            for (int c = 0, last = 0; c != -1 && !(last == ':' && c == ' '); last = c, c = out.read()) {
            }
            in.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            in.flush();
        }
        // Closing stdin and then waiting for the process to exit means the keytab is fully written
        // before the caller reads it.
        in.close();
        p.waitFor();
    }
}
