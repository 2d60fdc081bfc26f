/*
 * The realm form of send reads the realm's KDC list and UDP size limit from Config, then tries
 * each KDC through the host form. The host form parses the host and port, sends once over UDP when
 * allowed, and falls back to TCP when the reply asks for it.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a message to the KDCs of a realm and returns the reply (RFC 4120 section 7.2):
 * over UDP unless the message is larger than udp_preference_limit, over TCP with a
 * four-byte length before each message, and over TCP again when a UDP reply is
 * KRB_ERR_RESPONSE_TOO_BIG.
 */
class KdcComm {

	private static final int DEFAULT_PORT = 88;
	private static final int DEFAULT_UDP_LIMIT = 1465;
	private static final int TIMEOUT = 30000;
	/**
	 * The error code that sends a UDP exchange on to TCP.
	 */
	private static final int KRB_ERR_RESPONSE_TOO_BIG = 52;

	private static Krb5Debug debug = new Krb5Debug();

	// tries the realm's KDCs in the configured order; the last failure is thrown
	static byte[] send(String realm, byte[] request) throws IOException, KrbException {
		Config config = Config.getInstance();
		String[] kdcs = config.getKDCList(realm);
		if (kdcs == null || kdcs.length == 0) {
			throw new KrbException(Krb5.KRB_ERR_GENERIC, realm, true);
		}
		int limit = config.getDefaultIntValue("udp_preference_limit", "libdefaults");
		// MIN_VALUE marks the setting as absent from the configuration.
		if (limit == Integer.MIN_VALUE) {
			limit = DEFAULT_UDP_LIMIT;
		}
		IOException failure = null;
		for (int i = 0; i < kdcs.length; i++) {
			try {
				// With the default limit, a 1465-byte request goes over UDP and a 1466-byte one
				// goes straight to TCP.
				return send(kdcs[i], request, request.length <= limit);
			} catch (IOException e) {
				// Only IOException moves on to the next KDC; a KrbException from a reply
				// propagates at once.
				debug.out(Krb5Debug.KDC, kdcs[i] + " " + e);
				failure = e;
			}
		}
		// Non-null here, since the list is non-empty and every pass through the loop either
		// returns or sets failure.
		throw failure;
	}

	// kdc is host, host:port or [address]:port
	static byte[] send(String kdc, byte[] request, boolean udp) throws IOException, KrbException {
		String host = kdc;
		int port = DEFAULT_PORT;
		// "h:750" gives host h and port 750, and "[v6]:750" gives host v6 and port 750. A bare
		// address with several colons fails the indexOf test and is used whole with port 88.
		int colon = kdc.lastIndexOf(':');
		if (kdc.startsWith("[")) {
			host = kdc.substring(1, kdc.indexOf(']'));
			if (colon > kdc.indexOf(']')) {
				port = Integer.parseInt(kdc.substring(colon + 1));
			}
		} else if (colon > 0 && kdc.indexOf(':') == colon) {
			host = kdc.substring(0, colon);
			port = Integer.parseInt(kdc.substring(colon + 1));
		}

		if (udp) {
			debug.out(Krb5Debug.KDC, kdc + " UDP " + request.length);
			byte[] reply = sendUdp(InetAddress.getByName(host), port, request);
			// A first byte with tag number 30 marks a KRB-ERROR; the check short-circuits, so only
			// such replies are parsed, and any other reply, or any other error code, is returned
			// as is.
			if ((reply[0] & 0x1F) != 30 || new KRBError(reply).errorCode != KRB_ERR_RESPONSE_TOO_BIG) {
				return reply;
			}
		}
		debug.out(Krb5Debug.KDC, kdc + " TCP " + request.length);
		return sendTcp(host, port, request);
	}

	private static byte[] sendUdp(InetAddress host, int port, byte[] request) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			// A silent KDC makes receive throw SocketTimeoutException after 30 seconds, which the
			// realm loop treats as a failure of that KDC.
			socket.setSoTimeout(TIMEOUT);
			socket.send(new DatagramPacket(request, request.length, host, port));
			// 65536 bytes covers any datagram; the reply is then cut to the length actually
			// received.
			byte[] buffer = new byte[65536];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			byte[] reply = new byte[packet.getLength()];
			System.arraycopy(buffer, 0, reply, 0, reply.length);
			return reply;
		}
	}

	private static byte[] sendTcp(String host, int port, byte[] request) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// writeInt sends the length as four big-endian bytes before the message.
			out.writeInt(request.length);
			out.write(request);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			// A negative length is refused; a stream that ends early makes readFully throw
			// EOFException.
			if (length < 0) {
				throw new IOException(host + ":" + port + " " + length);
			}
			byte[] reply = new byte[length];
			in.readFully(reply);
			return reply;
		}
	}
}
