/*
 * Runs two full GSS-API exchanges in one thread, one per mechanism, against the same host-based
 * service name. run drives both ends of a context itself, so each token the initiator makes is
 * handed straight to the acceptor and back without any transport. The manager is created once and
 * shared, while every call to run builds fresh contexts and disposes of them at the end.
 */
import com.ibm.security.jgss.GSSManagerImpl;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * An initiator and an acceptor in one process set up a context for the service host@localhost, over Kerberos and
 * then over SPNEGO; the initiator wraps a message for the acceptor, the acceptor sends back a MIC of it.
 * The initiator's credentials come from the ticket cache, the acceptor's from the keytab (KRB5CCNAME, KRB5_KTNAME).
 */
public class GssExample {

    public static void main(String[] args) throws Exception {
        GSSManager manager = new GSSManagerImpl();
        GSSName service = manager.createName("host@localhost", GSSName.NT_HOSTBASED_SERVICE);
        run(manager, service, new Oid("1.2.840.113554.1.2.2")); // Kerberos (RFC 1964)
        run(manager, service, new Oid("1.3.6.1.5.5.2")); // SPNEGO (RFC 4178)
    }

    static void run(GSSManager manager, GSSName service, Oid mech) throws GSSException {
        // A null credential makes the initiator use its default credentials. The request flags
        // only take effect if they are set before establishment starts.
        GSSContext initiator = manager.createContext(service, mech, null, GSSContext.DEFAULT_LIFETIME);
        initiator.requestMutualAuth(true);
        initiator.requestConf(true);
        initiator.requestInteg(true);
        // Casting null to GSSCredential selects the acceptor form of createContext, which uses the
        // default acceptor credentials.
        GSSContext acceptor = manager.createContext((GSSCredential) null);

        // The first token comes from empty input. The loop ends as soon as either side returns
        // null, meaning it has nothing more to send, so a mechanism that needs more legs just runs
        // more rounds.
        byte[] token = initiator.initSecContext(new byte[0], 0, 0);
        while (token != null) {
            token = acceptor.acceptSecContext(token, 0, token.length);
            if (token != null) {
                token = initiator.initSecContext(token, 0, token.length);
            }
        }
        System.out.println(mech + ": " + acceptor.getSrcName() + " -> " + acceptor.getTargName()
                + ", established " + initiator.isEstablished() + "/" + acceptor.isEstablished());

        byte[] message = "hello".getBytes(StandardCharsets.UTF_8);
        // Privacy is requested with QOP 0. unwrap overwrites this same MessageProp with what the
        // token carried, which is what getPrivacy reports below.
        MessageProp prop = new MessageProp(0, true);
        byte[] wrapped = initiator.wrap(message, 0, message.length, prop);
        byte[] unwrapped = acceptor.unwrap(wrapped, 0, wrapped.length, prop);
        System.out.println("unwrapped \"" + new String(unwrapped, StandardCharsets.UTF_8) + "\", confidential "
                + prop.getPrivacy());

        // Integrity now runs the other way. verifyMIC throws GSSException on a bad MIC, so the
        // next line is reached only when the check passes.
        byte[] mic = acceptor.getMIC(message, 0, message.length, new MessageProp(0, false));
        initiator.verifyMIC(mic, 0, mic.length, message, 0, message.length, new MessageProp(0, false));
        System.out.println("MIC verified");

        initiator.dispose();
        acceptor.dispose();
    }
}
