package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Implements the GSSContext interface. This class encapsulates generic GSS
 * pre-processing, post-processing and token formatting, and relays on
 * service-provider implementations for mechanism-specific functionality.
 */
public class GSSContextImpl implements ExtendedGSSContext {
    private static Debug debug;

    private GSSCredentialImpl implCredential = null;
    private GSSCredentialSpi credentialSpi = null;
    private GSSNameSpi mechName = null;
    private GSSManagerImpl manager = null;
    private GSSContextSpi mechContext = null;
    private ChannelBinding channelBinding = null;
    private int lifetime = -1;
    private long creationTime = 0;
    private Oid mech = null;
    private GSSCredential negCredential;
    private Oid negMechs[];
    private final Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    private boolean initiator = true, disposed = false;
    private int stage = 0, initState = 0;

    private static final String strings[];

    static {
        String encoded[] = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""};
        String decoded[] = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        debug = new Debug();
    }

    // Each character is XOR-ed with a key that cycles every five positions
    private static String decode(String encoded) {
        char tmpArray[] = encoded.toCharArray();
        for (int i = 0; i < tmpArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 109;
                    break;
            }
            tmpArray[i] = (char) (tmpArray[i] ^ key);
        }
        return new String(tmpArray).intern();
    }

    GSSContextImpl(GSSManagerImpl gssManager,
            GSSName gssTargetName,
            Oid gssMechanism,
            GSSCredential gssCredential,
            int gssLifetime) throws GSSException {
        if (gssMechanism == null) {
            gssMechanism = defaultMech;
        }
        initContext(gssManager,
                true,
                gssTargetName,
                gssMechanism,
                gssCredential,
                gssLifetime);
    }

    GSSContextImpl(GSSManagerImpl gssManager, GSSCredential gssCredential)
            throws GSSException {
        initContext(gssManager, false, null, null, gssCredential, 0);
    }

    GSSContextImpl(GSSManagerImpl gssManager, byte[] gssContextToken)
            throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                strings[42]);
    }

    private void initContext(GSSManagerImpl gssManager,
            boolean gssInitiator,
            GSSName gssTargetName,
            Oid gssMechanism,
            GSSCredential gssCredential,
            int gssLifetime) throws GSSException {
        // Use the given credential or create a default one
        manager = gssManager;
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[58] + (gssInitiator ? strings[47] : strings[54]) + strings[52] + ((gssCredential != null) ? strings[60] : strings[61]));
        if (gssCredential == null) {
            if (gssInitiator) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[46]);
                gssCredential = gssManager.createCredential((GSSName) null,
                        gssLifetime,
                        gssMechanism,
                        GSSCredential.INITIATE_ONLY);
            } else {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[56]);
                gssCredential = gssManager.createCredential(GSSCredential.ACCEPT_ONLY);
            }
            implCredential = (GSSCredentialImpl) gssCredential;
        } else {
            if (!(gssCredential instanceof GSSCredentialImpl)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[45]);
            }
            implCredential = (GSSCredentialImpl) gssCredential;
            if (implCredential.getName() == null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[51]);
            }
            int credentialUsage = implCredential.getUsage();
            if (gssInitiator && credentialUsage == GSSCredential.ACCEPT_ONLY) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[57]);
            }
            if (!gssInitiator && credentialUsage == GSSCredential.INITIATE_ONLY) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, strings[50]);
            }
        }
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[53] + implCredential.getUsage());
        if (gssInitiator) {
            // Initiator
            // Validate the cred; Obtain lifetime; Obtain name
            credentialSpi = implCredential.getCred(gssMechanism, GSSCredential.INITIATE_ONLY);
            if (credentialSpi == null) {
                credentialSpi = implCredential.getCred(gssMechanism, GSSCredential.INITIATE_AND_ACCEPT);
            }
            if (credentialSpi == null) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[33], new String[]{gssMechanism.toString()});
            }
            int credInitLifetime = credentialSpi.getInitLifetime();
            if (credInitLifetime <= 0) {
                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0, strings[34]);
            }
            lifetime = computeLifetime(gssLifetime, credInitLifetime);
            if (gssTargetName == null) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[48]);
            }
            if (gssTargetName instanceof GSSNameImpl) {
                // Optimize possible conversion using an instanceof check
                mechName = ((GSSNameImpl) gssTargetName).getMechName(gssMechanism);
            }
            if (mechName == null) {
                String targetNameString = gssTargetName.toString();
                Oid nameType = gssTargetName.getStringNameType();
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[55] + targetNameString + strings[59] + nameType + strings[49] + gssMechanism);
                GSSNameImpl gssImplName = null;
                if (nameType == null) {
                    gssImplName = (GSSNameImpl) gssManager.createName(targetNameString, nameType, gssMechanism);
                } else if (nameType.equals(GSSName.NT_EXPORT_NAME)) {
                    byte exportedName[] = gssTargetName.export();
                    gssImplName = (GSSNameImpl) gssManager.createName(exportedName, nameType, gssMechanism);
                } else {
                    gssImplName = (GSSNameImpl) gssManager.createName(targetNameString, nameType, gssMechanism);
                }
                mechName = gssImplName.getMechName(gssMechanism);
            }
            // Create context
            mechContext = gssManager.createMechContext(mechName, credentialSpi, lifetime, gssMechanism);
            if (mechContext == null) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, strings[35], new String[]{gssMechanism.toString()});
            }
            try {
                mechContext.setNegMechs(buildNegMechs(implCredential), implCredential);
            } catch (GSSException ign) {
                // If mech doesn't support, it is ok
            }
            stage = 1;
        } // end initiator
        mech = gssMechanism;
        creationTime = System.currentTimeMillis() / 1000;
        initiator = gssInitiator;
    }

    /**
     * Initiates or continues security context using GSS-API context tokens.
     */
    @Override
    public byte[] initSecContext(byte inputToken[], int offset, int len)
            throws GSSException {
        byte retval[] = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ByteArrayInputStream is = null;
        if ((inputToken != null) && (len > 0)) {
            if ((inputToken.length - offset) < len) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        strings[9], new Integer[]{
                    new Integer(inputToken.length),
                    new Integer(offset),
                    new Integer(len)});
            }
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[8] + len + strings[7] + offset + "");
            debug.out(Debug.OPTS_CAT_CONTEXT, inputToken);
            is = new ByteArrayInputStream(inputToken, offset, len);
        }
        // Pass the input token available to the mechanism context
        // and let it process it before supplying us a token (if any)
        // for the peer to consume.
        initSecContext(is, os);
        if (os.size() > 0) {
            retval = os.toByteArray();
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[10] + retval.length);
        } else {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[11]);
        }
        return retval;
    }

    /**
     * Initiates security context using streams.
     */
    @Override
    public int initSecContext(InputStream inputStream, OutputStream outputStream)
            throws GSSException {
        int nwritten = 0;
        // If context is not initiator, throw an exception
        checkReady(false);
        if (!initiator) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
        TokenHeader header = null;
        byte b[] = null;
        boolean isInitCall = false;
        // Initiating is an unsequenced operation: better sync.
        synchronized (this) {
            if (initState == 0) {
                initState += 1;
                isInitCall = true;
            }
        }
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[4] + isInitCall);
        if (isInitCall) {
            // 1st call to initialization function
            if (negMechs != null) {
                try {
                    mechContext.setNegMechs(negMechs, negCredential);
                } catch (GSSException gsse) {
                    // If mech doesn't support, it is ok
                }
            }
            b = mechContext.initSecContext(null, 0);
        } else {
            // n>1 call to initialization function
            int tokenLength = 0;
            if (!GSSUtil.isSpNegoMech(mech)
                    || (GSSUtil.isSpNegoMech(mech) && GSSUtil.is2478Behavior())) {
                header = new TokenHeader(inputStream);
                // Check if the mech type inside the incoming token
                // matches with the mech chosen earlier
                Oid thisMech = header.getMechanism();
                if (thisMech.equals(mech)) {
                    tokenLength = header.getMechTokenLen();
                } else {
                    I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[]{thisMech.toString(), mech.toString()});
                }
            }
            b = mechContext.initSecContext(inputStream, tokenLength);
        }
        // Mechanism level token generated. GSSContextSpi.initSecContext
        // may generate null, in which case nothing is written.
        if (b != null) {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[3] + b.length);
            if (!isInitCall && GSSUtil.isSpNegoMech(mech)
                    && (!GSSUtil.isSpNegoMech(mech) || !GSSUtil.is2478Behavior())) {
                // SPNEGO has its own token format
                try {
                    outputStream.write(b, 0, b.length);
                    outputStream.flush();
                } catch (Exception e) {
                    I18NException.throwGSSException(
                            GSSException.FAILURE, 0, strings[6],
                            new String[]{e.toString()});
                }
                nwritten = b.length;
            } else {
                header = new TokenHeader(mech, b);
                header.asn1Encode(outputStream);
                nwritten = header.getEncodedLength();
            }
        } else {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[5]);
        }
        return nwritten;
    }

    /**
     * Returns an array of bytes the contains the next output gss token.
     */
    @Override
    public byte[] acceptSecContext(byte inputBuf[], int start, int lth)
            throws GSSException {
        if (inputBuf == null) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[43]);
        }
        if ((inputBuf.length - start) < lth) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[9], new Integer[]{new Integer(inputBuf.length), new Integer(start), new Integer(lth)});
        }
        ByteArrayInputStream is =
                new ByteArrayInputStream(inputBuf, start, lth);
        ByteArrayOutputStream os =
                new ByteArrayOutputStream();
        // Pass the input token available to the mechanism context
        // and let it process it before supplying us a token (if any)
        // for the peer to consume.
        acceptSecContext(is, os);
        if (os.size() > 0) {
            return os.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Accepts security context using streams.
     */
    @Override
    public void acceptSecContext(InputStream is, OutputStream os)
            throws GSSException {
        byte[] b = null;
        if (initiator) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[30]);
        }
        TokenHeader tokenHeader = new TokenHeader(is);
        Oid thisMech = tokenHeader.getMechanism();
        if (stage == 0) { // 1st call to accept security context
            mech = thisMech;
            credentialSpi = implCredential.getCred(mech,
                    GSSCredential.ACCEPT_ONLY);
            if (credentialSpi == null) {
                credentialSpi = implCredential.getCred(mech,
                        GSSCredential.INITIATE_AND_ACCEPT);
            }
            if (credentialSpi == null) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0,
                        strings[33], new String[]{mech.toString()});
            }
            int credAcceptLifetime = credentialSpi.getAcceptLifetime();
            if (credAcceptLifetime <= 0) {
                I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED,
                        0, strings[34]);
            }
            lifetime = computeLifetime(0, credAcceptLifetime);
            mechContext = manager.createMechContext(credentialSpi, mech, this);
            if (mechContext == null) {
                I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, strings[35], new String[]{mech.toString()});
            }
            try {
                if (negMechs != null) {
                    mechContext.setNegMechs(negMechs, negCredential);
                } else {
                    mechContext.setNegMechs(buildNegMechs(implCredential),
                            implCredential);
                }
            } catch (GSSException gsse) {
                // If mech doesn't support, it is ok
            }
            try {
                if (channelBinding != null) {
                    mechContext.setChannelBinding(channelBinding);
                }
            } catch (GSSException gsse) {
                // If mech doesn't support, it is ok
            }
            stage = 1;
        } else { // n>1 call to accept security context
            // Check if the mech returned in the token is the same
            // as it was returned earlier.
            checkReady(false);
            if (!thisMech.equals(mech)) {
                I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[]{thisMech.toString(), mech.toString()});
            }
        }
        // Get the context specific token from GSSContextSpi
        b = mechContext.acceptSecContext(is,
                tokenHeader.getMechTokenLen());
        if (b != null) {
            // Add GSS _wrapping_ only if necessary. In the above step
            // GSSContextSpi.acceptSecContext could generate a null
            // token in case no mech related data needs to be sent
            // to the peer. In such a case we don't generate a token
            // header.
            // In case of SPNEGO, context token isn't wrapped with a
            // token header.
            if (GSSUtil.isSpNegoMech(mech)
                    && (!GSSUtil.isSpNegoMech(mech) || !GSSUtil.is2478Behavior())) {
                try {
                    os.write(b);
                    os.flush();
                } catch (Exception e) {
                    I18NException.throwGSSException(
                            GSSException.FAILURE, 0, strings[6],
                            new String[]{e.toString()});
                }
            } else {
                tokenHeader = new TokenHeader(thisMech, b);
                tokenHeader.asn1Encode(os);
            }
        }
    }

    /**
     * Tests whether the context is established.
     */
    @Override
    public boolean isEstablished() {
        try {
            checkReady(false);
        } catch (Exception ex) {
            return false;
        }
        return mechContext.isEstablished();
    }

    /**
     * Releases any system resources and cryptographic information stored in
     * this context. Invoking this method indicates that the application has
     * no further use for this security context and that related system
     * resources may be released.
     */
    @Override
    public void dispose() throws GSSException {
        disposed = true;
        if (mechContext != null) {
            mechContext.dispose();
            mechContext = null;
        }
        manager = null;
        mech = null;
        implCredential = null;
        credentialSpi = null;
        mechName = null;
        negCredential = null;
        negMechs = null;
    }

    /**
     * Returns the maximum message size that can be passed to wrap such that
     * the generated output token is not larger than maxTokenSize.
     *
     * @param qop - <code>int</code> GSS QOP value
     * @param confReq - <code>boolean</code> confidentiality requested or not
     * @param maxTokenSize - <code>int</code> maximum size of the output token
     * that can be passed back to the application
     * @return <code>int</code> maximum size that the application can pass as
     * input to wrap such that the generated output token is not larger
     * than maxTokenSize
     */
    @Override
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
            throws GSSException {
        checkReady(false);
        return mechContext.getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    /**
     * Wraps input bytes & add integrity check (MIC) or encrypt data, or both,
     * according to the application's privacy and integrity requirements.
     *
     * @param inBuf - <code>byte</code> array containing data to be wrapped
     * @param offset - <code>int</code> offset to inBuf at which to start.
     * @param len - <code>int</code> number of bytes inside inBuf to be
     * wrapped.
     * @param msgProp - <code>MessageProp</code> object that allows to request
     * QOP instead of the default value and that indicates Quality of Protection
     * (QOP) applied and whether or not the message was encrypted after the
     * operation has finished.
     * @return Wrapped token
     */
    @Override
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        return mechContext.wrap(inBuf, offset, len, msgProp);
    }

    /**
     * Wraps input stream &amp; add integrity check (MIC) or encrypt data, or both,
     * according to the application's privacy and integrity requirements.
     *
     * @param is - <code>InputStream</code> containing data to be
     * wrapped.
     * @param os - <code>os</code> output stream object to write the output
     * token in.
     * @param msgProp - <code>MessageProp</code> object that allows to request
     * QOP instead of the default value and that indicates Quality of Protection
     * (QOP) applied and whether or not the message was encrypted after the
     * operation has finished.
     */
    @Override
    public void wrap(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        mechContext.wrap(is, os, msgProp);
    }

    /**
     * Unwraps the GSS-API token that was protected by way wrap and verifies
     * the integrity of received data.
     *
     * @param inBuf - <code>byte</code> buffer containing the token (that was
     * generated by wrap) to be unwrapped.
     * @param offset - <code>int</code> offset to inBuf at which to start.
     * @param len - <code>int</code> number of bytes inside inBuf to be
     * unwrapped.
     * @param msgProp - <code>MessageProp</code> object that allows to pass QOP
     * value other than the default 0.
     * @return <code>byte[]</code> for the unwrapped data.
     */
    @Override
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        debug.out(Debug.OPTS_CAT_WRAP, strings[31] + len + strings[7] + offset +
                strings[32]);
        debug.out(Debug.OPTS_CAT_WRAP, inBuf);
        return mechContext.unwrap(inBuf, offset, len, msgProp);
    }

    /**
     * Unwraps the GSS-API token from the inputstream that was protected by way
     * wrap and verifies the integrity of received data.
     *
     * @param is - <code>InputStream</code> containing the token (that
     * was generated by wrap) to be unwrapped.
     * @param os - <code>os</code> output stream object to write the output
     * token in.
     * @param msgProp - <code>MessageProp</code> object that allows to pass QOP
     * value other than the default 0.
     */
    @Override
    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        mechContext.unwrap(is, os, msgProp);
    }

    /**
     * Applies per-message integrity services to a message.
     *
     * @param inMsg - <code>byte</code> buffer containing the message to be
     * protected.
     * @param offset - <code>int</code> offset to inMsg at which to start.
     * @param len - <code>int</code> number of bytes inside inMsg to be
     * protected.
     * @param msgProp - <code>MessageProp</code> object that allows to pass QOP
     * value other than the default 0.
     * @return <code>byte[]</code> for the signed data (MIC token).
     */
    @Override
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        return mechContext.getMIC(inMsg, offset, len, msgProp);
    }

    /**
     * Applies per-message integrity services to a message.
     *
     * @param is - <code>InputStream</code> containing the message
     * to be protected.
     * @param os - <code>os</code> output stream object to write the output
     * token in.
     * @param msgProp - <code>MessageProp</code> object that allows to pass QOP
     * value other than the default 0.
     */
    @Override
    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        mechContext.getMIC(is, os, msgProp);
    }

    /**
     * Verifies the integrity of a received message.
     *
     * @param tokenBuffer - <code>byte</code> buffer containing the MIC
     * (generated by getMIC) token.
     * @param tokOffset - <code>int</code> offset to tokenBuffer to start at.
     * @param tokLen - <code>int</code> length of the token.
     * @param msgBuffer - <code>byte</code> buffer containing the message to
     * verify.
     * @param msgOffset - <code>int</code> offset to msgBuffer to start at.
     * @param msgLen - <code>int</code> length of message.
     * @param msgProp - <code>MessageProp</code> will be valid with correct QOP
     * value and default values for all other fields, unless modified/changed
     * by mechs during processing.
     */
    @Override
    public void verifyMIC(byte[] tokenBuffer, int tokOffset, int tokLen,
            byte[] msgBuffer, int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException {
        checkReady(false);
        mechContext.verifyMIC(tokenBuffer, tokOffset, tokLen, msgBuffer, msgOffset, msgLen, msgProp);
    }

    /**
     * Verifies the integrity of a received message.
     *
     * @param tokenStream - <code>InputStream</code> containing the MIC
     * (generated by getMIC) token.
     * @param msgStream - <code>InputStream</code> containing the message to
     * verify.
     * @param msgProp - <code>MessageProp</code> will be valid with correct QOP
     * value and default values for all other fields, unless modified/changed
     * by mechs during processing.
     */
    @Override
    public void verifyMIC(InputStream tokenStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        checkReady(false);
        mechContext.verifyMIC(tokenStream, msgStream, msgProp);
    }

    /**
     * Context export is not supported; always throws.
     *
     * @return never returns normally.
     */
    @Override
    public byte[] export() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[42]);
        return null; // Control shouldn't come here
    }

    /**
     * Requests mutual authentication during the context establishment.
     *
     * @param state true requests mutual authentication as a context option;
     * false otherwise.
     */
    @Override
    public void requestMutualAuth(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestMutualAuth(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests replay detection during the context establishment.
     *
     * @param state true requests replay detection as a context option;
     * false otherwise.
     */
    @Override
    public void requestReplayDet(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestReplayDet(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests sequence detection during the context establishment.
     *
     * @param state true requests sequence detection as a context option;
     * false otherwise.
     */
    @Override
    public void requestSequenceDet(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestSequenceDet(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests that the initiator's credential be delegated to the peer
     * during the context establishment.
     *
     * @param state true requests credential delegation as a context option;
     * false otherwise.
     */
    @Override
    public void requestCredDeleg(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestCredDeleg(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests anonymous authentication.
     *
     * @param state true requests anonymous authentication as a context option;
     * false otherwise.
     */
    @Override
    public void requestAnonymity(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestAnonymity(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests confidentiality services. Only the initiator may call it.
     *
     * @param state true requests confidentiality as a context option;
     * false otherwise.
     */
    @Override
    public void requestConf(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestConf(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests integrity services. Only the initiator may call it.
     *
     * @param state true requests integrity protection as a context option;
     * false otherwise.
     */
    @Override
    public void requestInteg(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestInteg(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Requests a particular lifetime for a context.
     *
     * @param lifetime int give the desired lifetime in seconds.
     */
    @Override
    public void requestLifetime(int lifetime) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestLifetime(lifetime);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }

    /**
     * Sets the channel bindings for the context. This info must be supplied by
     * the application prior to the establishment of contexts or even the first
     * context if the context is established via a sequence of tokens.
     *
     * @param cb ChannelBinding which contains the info about initiator
     * addresses, acceptor addresses and application data.
     * @see ChannelBinding
     */
    @Override
    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        if (initiator) {
            mechContext.setChannelBinding(cb);
        } else {
            channelBinding = cb;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setNegMechs(Oid[] oids, GSSCredential cred) throws GSSException {
        if (oids == null || oids.length == 0) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[37]);
        }
        if (oids.length == 1 && oids[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
            return;
        }

        LinkedList negOids = new LinkedList();
        Oid credMechs[] = null;

        if (cred == null)
            credMechs = implCredential.getMechs();
        else
            credMechs = cred.getMechs();

        List mechList = Arrays.asList(credMechs);

        for (int i = 0; i < oids.length; i++) {
            if (mechList.contains(oids[i]) == false) {
                // Invalid mech specified
                I18NException.throwGSSException(
                        GSSException.FAILURE, 0, strings[38]);
            } else if (oids[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO) == false) {
                // Don't include SPNEGO mech
                if (negOids.contains(oids[i]) == false) {
                    negOids.addLast(oids[i]);
                }
            }
        }
        negMechs = new Oid[negOids.size()];
        negOids.toArray(negMechs);
        if (cred != null) {
            negCredential = cred;
        } else {
            negCredential = implCredential;
        }
    }

    /**
     * Tests for credential delegation state for this context.
     *
     * @return true if the credential has been delegated from the peer to the
     * acceptor.
     */
    @Override
    public boolean getCredDelegState() {
        try {
            checkReady(true);
            return mechContext.getCredDelegState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests for mutual authentication state of this context.
     *
     * @return true if mutual authentication took place during context
     * establishment.
     */
    @Override
    public boolean getMutualAuthState() {
        try {
            checkReady(true);
            return mechContext.getMutualAuthState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests for replay detection state of this context.
     *
     * @return true if replay detection has been requested and is available.
     */
    @Override
    public boolean getReplayDetState() {
        try {
            checkReady(true);
            return mechContext.getReplayDetState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests for sequence detection state of this context.
     *
     * @return true if sequence detection has been requested and is available.
     */
    @Override
    public boolean getSequenceDetState() {
        try {
            checkReady(true);
            return mechContext.getSequenceDetState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests for anonymity state of this context.
     *
     * @return true if anonymity services have been requested.
     */
    @Override
    public boolean getAnonymityState() {
        try {
            checkReady(true);
            return mechContext.getAnonymityState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests whether this is a transferable security context, that is whether an
     * exported context can be imported.
     *
     * @return true if this is a transferable security context.
     */
    @Override
    public boolean isTransferable() throws GSSException {
        // Context establishment is not necessary
        checkReady(true);
        // Delegate
        return mechContext.isTransferable();
    }

    /**
     * Tests whether per-message protection is available.
     *
     * @return true if per-message protection is available.
     */
    @Override
    public boolean isProtReady() {
        try {
            checkReady(true);
            return mechContext.isProtReady();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests whether confidentiality is available.
     *
     * @return true if confidentiality service is available.
     */
    @Override
    public boolean getConfState() {
        try {
            checkReady(true);
            return mechContext.getConfState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Tests whether integrity services are available.
     *
     * @return true if integrity service is available.
     */
    @Override
    public boolean getIntegState() {
        try {
            checkReady(true);
            return mechContext.getIntegState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the number of seconds for which the context will remain valid.
     *
     * @return int number of seconds for which the context remains valid.
     */
    @Override
    public int getLifetime() {
        try {
            checkReady(true);
            return mechContext.getLifetime();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the name of the context initiator.
     *
     * @return GSSName for the initiator of this context.
     */
    @Override
    public GSSName getSrcName() throws GSSException {
        checkReady(true); // Context establishment is not necessary
        GSSNameSpi srcName = mechContext.getSrcName();
        if (srcName == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[44]);
        }
        return manager.createName(srcName);
    }

    /**
     * Returns the name of the context target/acceptor.
     *
     * @return GSSName for the target/acceptor of this context.
     */
    @Override
    public GSSName getTargName() throws GSSException {
        checkReady(true); // Context establishment is not necessary
        GSSNameSpi targName = mechContext.getTargName();
        if (targName == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[0]);
        }
        return manager.createName(targName);
    }

    /**
     * Returns the actual mechanism of this context.
     *
     * @return Oid mechanism object identifier for this mechanism.
     */
    @Override
    public Oid getMech() throws GSSException {
        checkReady(true);
        return mechContext.getMech();
    }

    /**
     * {@inheritDoc}
     */
    public Oid[] getNegMechs(GSSCredential cred) throws GSSException {
        LinkedList negOids = null;
        if (cred == null) {
            negOids = getCredentialMechs(implCredential);
        } else {
            negOids = getCredentialMechs(cred);
        }
        Oid oidArray[] = new Oid[negOids.size()];
        negOids.toArray(oidArray);
        return oidArray;
    }

    /**
     * Returns a delegated credential for the acceptor.
     *
     * @return GSSCredential object.
     */
    @Override
    public GSSCredential getDelegCred() throws GSSException {
        if (initiator) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[30]);
        }
        checkReady(true); // Context establishment is not necessary
        // Delegate
        GSSCredentialSpi spiCred = mechContext.getDelegCred();
        return (spiCred == null) ? null :
                manager.wrapCredential(spiCred);
    }

    /**
     * Tests if this is the initiator side of the context.
     *
     * @return boolean true if initiator, false if acceptor.
     */
    @Override
    public boolean isInitiator() throws GSSException {
        // may throw exception if context is no more valid
        if (disposed) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[36]);
        }
        return initiator;
    }

    private boolean isExpired() {
        return (getRemainingLifetime() <= 0);
    }

    private void checkReady(boolean allowExpired) throws GSSException {
        if (disposed) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    strings[36]);
        }
        if (mechContext == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    strings[40]);
        }
        if (allowExpired == false && isExpired()) {
            I18NException.throwGSSException(GSSException.CONTEXT_EXPIRED, 0,
                    strings[41]);
        }
    }

    private int computeLifetime(int gssLifetime, int credLifetime)
            throws GSSException {
        if (gssLifetime == 0) {
            gssLifetime = credLifetime;
        } else {
            if (gssLifetime < 0) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[39]);
            } else {
                gssLifetime = Math.min(gssLifetime, credLifetime);
            }
        }
        return gssLifetime;
    }

    private int getRemainingLifetime() {
        if (lifetime == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long currentTime = System.currentTimeMillis() / 1000;
        long remaining = creationTime + lifetime - currentTime;
        if (remaining < 0) {
            remaining = 0;
        }
        return (int) remaining;
    }

    /**
     * Returns descriptive information about the context.
     *
     * @return String about the context.
     */
    @Override
    public String toString() {
        String ret = null;
        try {
            PropertyResource gssRes = PropertyResource.getGeneralInstance();
            String un_available = gssRes.getString(strings[26]);
            String initiatorName = null;
            if (implCredential != null) {
                initiatorName = implCredential.getName().toString();
            } else {
                initiatorName = un_available;
            }
            String targetName = null;
            try {
                GSSName targName = getTargName();
                targetName = (targName != null) ? targName.toString() : un_available;
            } catch (Exception ex) {
                targetName = un_available;
            }
            String state = null;
            if (isEstablished()) {
                state = gssRes.getString(strings[18]);
            } else if (stage == 1) {
                state = gssRes.getString(strings[17]);
            } else {
                state = gssRes.getString(strings[14]);
            }
            Integer lftObj[] = new Integer[1];
            String lifetimeStr = null;
            if (lifetime == Integer.MAX_VALUE) {
                lifetimeStr = gssRes.getString(strings[27]);
            } else {
                if (lifetime > 0) {
                    lftObj[0] = new Integer(lifetime);
                    lifetimeStr = gssRes.getFormattedString(
                            strings[16], lftObj);
                } else {
                    lifetimeStr = gssRes.getString(strings[25]);
                }
            }
            String mic_conf = null;
            if (isProtReady() == true) {
                mic_conf = gssRes.getString(strings[28]);
            } else {
                mic_conf = gssRes.getString(strings[20]);
            }
            // Flags
            String yes = gssRes.getString(strings[29]);
            String no = gssRes.getString(strings[19]);
            String cs = null;
            if (getConfState() == true) {
                cs = yes;
            } else {
                cs = no;
            }
            String ds = null;
            if (getCredDelegState() == true) {
                ds = yes;
            } else {
                ds = no;
            }
            String is = null;
            if (getIntegState() == true) {
                is = yes;
            } else {
                is = no;
            }
            String mas = null;
            if (getMutualAuthState() == true) {
                mas = yes;
            } else {
                mas = no;
            }
            String rs = null;
            if (getReplayDetState() == true) {
                rs = yes;
            } else {
                rs = no;
            }
            String seqs = null;
            if (getSequenceDetState() == true) {
                seqs = yes;
            } else {
                seqs = no;
            }
            String delegateCredential = null;
            try {
                GSSCredential delegCred = getDelegCred();
                delegateCredential = (delegCred != null) ? delegCred.toString() : null;
                if (delegateCredential == null) {
                    delegateCredential = gssRes.getString(strings[24]);
                }
            } catch (Exception ex) {
                delegateCredential = un_available;
            }
            Object args[] = {
                    initiatorName,
                    targetName,
                    state,
                    lifetimeStr,
                    mic_conf,
                    cs,
                    ds,
                    is,
                    mas,
                    rs};
            ret = gssRes.getFormattedString(strings[23], args);
            Object moreArgs[] = {seqs, delegateCredential};
            ret += gssRes.getFormattedString(strings[15], moreArgs);
        } catch (Exception e) {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[22] + e.toString());
            e.printStackTrace();
            ret = strings[21];
        }
        return ret;
    }

    private LinkedList getCredentialMechs(GSSCredential cred)
            throws GSSException {
        LinkedList negOids = new LinkedList();
        Oid credMechs[] = null;
        try {
            credMechs = cred.getMechs();
        } catch (GSSException gsse) {
            throw gsse;
        }
        if (credMechs != null) {
            for (int i = 0; i < credMechs.length; i++) {
                if (credMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
                    continue;
                }
                negOids.addLast(credMechs[i]);
            }
        }
        return negOids;
    }

    private Oid[] buildNegMechs(GSSCredential cred) throws GSSException {
        LinkedList negOids = getCredentialMechs(cred);
        Oid mechs[] = manager.getMechs();
        if (mechs != null) {
            for (int i = 0; i < mechs.length; i++) {
                if ((negOids.contains(mechs[i])) ||
                        (mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))) {
                    continue;
                }
                negOids.addLast(mechs[i]);
            }
        }
        Oid negOidArray[] = new Oid[negOids.size()];
        if (negOidArray.length > 0) {
            negOids.toArray(negOidArray);
        }
        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(strings[12]);
            for (int i = 0; i < negOidArray.length; i++) {
                buffer.append(strings[13] + negOidArray[i].toString() + "\n");
            }
            debug.out(Debug.OPTS_CAT_CONTEXT, buffer.toString());
        }
        return negOidArray;
    }

    /**
     * This method determines if a credential is to be delegated to
     * the partner during context establishment.
     *
     * @return <code>true</code> if credential will be delegated
     * <code>false</code> if credential will NOT be delegated
     */
    @Override
    public boolean getDelegPolicyState() {
        try {
            checkReady(true);
            return mechContext.getDelegPolicyState();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the GSS context specific information.
     *
     * @param type Constant that identifies the GSS-API context specific type
     * intended to be queried.
     */
    @Override
    public Object inquireSecContext(InquireType type) throws GSSException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new InquireSecContextPermission(type.toString()));
        }

        if (mechContext == null) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0,
                    strings[35], new String[]{String.valueOf(mech)});
        }

        return mechContext.inquireSecContext(type);
    }

    /**
     * This method requests the delegation policy state for this context
     * during context establishment.
     *
     * @param state true: the delegation policy should be consulted prior
     * to credential delegation; false: no request for consultation of the
     * delegation policy.
     */
    @Override
    public void requestDelegPolicy(boolean state) throws GSSException {
        checkReady(false);
        if (initiator) {
            mechContext.requestDelegPolicy(state);
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
    }
}
