/*
 * Checks how KdcComm.send chooses the transport. Messages up to udp_preference_limit go over UDP
 * and larger ones over TCP. A UDP reply that is a KRB-ERROR for a response too big makes send
 * retry over TCP. A fake KDC on loopback listens with UDP and TCP on one port, configured through
 * a temporary krb5.conf that Config.refresh loads. Each exchange runs on its own thread through
 * serve, whose future returns the TCP request for inspection.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;

public class KdcCommTest {

    @After
    public void dropConfig() throws Exception {
        // Clearing the property and reloading makes Config forget the fake realm before other
        // tests run.
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    @Test
    public void choosesUdpOrTcp() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket udp = new DatagramSocket(0, loopback);
             ServerSocket tcp = new ServerSocket(udp.getLocalPort(), 1, loopback)) {
            // A timeout makes receive or accept throw after 10 s instead of leaving the fake KDC
            // thread blocked.
            udp.setSoTimeout(10000);
            tcp.setSoTimeout(10000);
            File conf = File.createTempFile("krb5", ".conf");
            conf.deleteOnExit();
            // Limit 100 sends the 100-byte message over UDP and the 101-byte one over TCP, so a
            // message equal to the limit still uses UDP.
            Files.write(conf.toPath(), ("[libdefaults]\n udp_preference_limit = 100\n[realms]\n FAKE = {\n  kdc = 127.0.0.1:"
                    + udp.getLocalPort() + "\n }\n").getBytes());
            System.setProperty("java.security.krb5.conf", conf.getPath());
            Config.refresh();

            byte[] small = new byte[100];
            byte[] large = new byte[101];
            // The two replies differ in length, so each assertion shows which transport answered.
            byte[] udpReply = {0x6B, 0};
            byte[] tcpReply = {0x6B, 1, 0};

            FutureTask<byte[]> kdc = serve(udp, udpReply, tcp, null);
            assertArrayEquals(udpReply, KdcComm.send("FAKE", small));
            // Waiting on the future makes sure the fake KDC has finished before the next exchange
            // reuses the sockets.
            kdc.get();

            // larger than udp_preference_limit: TCP, with the length before the message
            kdc = serve(udp, null, tcp, tcpReply);
            assertArrayEquals(tcpReply, KdcComm.send("FAKE", large));
            // The TCP request body, after its 4-byte length, must equal the message exactly.
            assertArrayEquals(large, kdc.get());

            // a KRB-ERROR with code 52 (KRB_ERR_RESPONSE_TOO_BIG) over UDP: again over TCP
            byte[] tooBig = HexFormat.of().parseHex("7e41303fa003020105a10302011ea411180f3230323430313031303030"
                    + "3030305aa503020100a603020134a9061b0446414b45aa0e300ca003020100a10530031b0178");
            // The KDC first answers the datagram with the error, then serves TCP; the same small
            // message must arrive over TCP.
            kdc = serve(udp, tooBig, tcp, tcpReply);
            assertArrayEquals(tcpReply, KdcComm.send("FAKE", small));
            assertArrayEquals(small, kdc.get());
        }
    }

    // answers one datagram with udpReply, then one TCP request with tcpReply, and gives that request
    private static FutureTask<byte[]> serve(DatagramSocket udp, byte[] udpReply, ServerSocket tcp, byte[] tcpReply) {
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            // A null udpReply means no datagram is expected; a null tcpReply means no TCP
            // connection is expected.
            if (udpReply != null) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                udp.receive(packet);
                udp.send(new DatagramPacket(udpReply, udpReply.length, packet.getSocketAddress()));
            }
            if (tcpReply == null) {
                return null;
            }
            try (Socket socket = tcp.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // TCP framing is a 4-byte big-endian length read by readInt, then that many bytes;
                // the reply is framed the same way.
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(tcpReply.length);
                out.write(tcpReply);
                return request;
            }
        });
        // A separate thread lets send block on the test thread, and get rethrows any failure of
        // the fake KDC.
        new Thread(task).start();
        return task;
    }
}
