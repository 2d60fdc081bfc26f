/*
 * Runs Kinit against a real KDC that kdc/setup.sh prepares in a temporary directory. It checks
 * that a KDC error for an unknown principal surfaces as a KrbException carrying the error code,
 * over UDP and over TCP. The KDC starts once for the class. Teardown stops it, deletes the
 * directory and reloads the default configuration.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.tools.Kinit;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Kinit's AS exchange with the MIT KDC that kdc/setup.sh starts on a free loopback port.
 */
public class KdcExchangeTest {

    private static File dir;

    @BeforeClass
    public static void startKdc() throws Exception {
        dir = Files.createTempDirectory("kdc").toFile();
        ProcessBuilder setup = new ProcessBuilder("bash", "kdc/setup.sh", dir.getPath());
        // Binding port 0 yields a free port number; the socket is closed before setup runs so the
        // KDC can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            setup.environment().put("KDC_PORT", String.valueOf(socket.getLocalPort()));
        }
        setup.redirectErrorStream(true).redirectOutput(new File(dir, "setup.out"));
        // Setup output goes to setup.out in the directory, and a nonzero exit status fails the
        // whole class.
        assertEquals(0, setup.start().waitFor());
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        new ProcessBuilder("bash", "kdc/setup.sh", "stop", dir.getPath()).start().waitFor();
        // Reverse order deletes files before the directories that hold them.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    // Kinit for an unknown principal: the KDC's KRB-ERROR, over UDP and over TCP, is a KrbException with its code
    @Test
    public void kdcErrorBecomesKrbException() throws Exception {
        String conf = new String(Files.readAllBytes(new File(dir, "krb5.conf").toPath()));
        File tcpConf = new File(dir, "krb5-tcp.conf");
        // A copy of the generated config with udp_preference_limit 1, which sends every request
        // over TCP.
        Files.write(tcpConf.toPath(), conf.replace("[libdefaults]", "[libdefaults]\n\tudp_preference_limit = 1").getBytes());

        for (String file : new String[] { "krb5.conf", "krb5-tcp.conf" }) {
            System.setProperty("java.security.krb5.conf", new File(dir, file).getPath());
            Config.refresh();
            try {
                // The Kinit constructor performs the AS exchange itself, so reaching fail means no
                // error was raised.
                new Kinit(new String[] {"-c", new File(dir, "cc").getPath(), "nobody", "secret"});
                fail(file);
            } catch (KrbException e) {
                // Both the exception's return code and its KRB-ERROR must be 6 for each config;
                // the file name labels which transport failed.
                assertEquals(file, 6, e.returnCode());
                assertEquals(file, 6, e.getError().errorCode);
            }
        }
    }
}
