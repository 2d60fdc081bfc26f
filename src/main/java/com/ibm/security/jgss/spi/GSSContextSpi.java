/*
 * Defines what one mechanism's context must do for the generic layer: take requested options and
 * peer settings, run the token exchange, then protect and check messages. Callers set options
 * through the request methods and read outcomes through the matching get...State methods.
 * initSecContext or acceptSecContext is called once per step; each call consumes the peer's last
 * inner token and may yield one to send back. The per-message calls come in overloads that differ
 * only in where input comes from and where output goes. export turns a context into bytes that the
 * factory can rebuild, and dispose ends it.
 */
package com.ibm.security.jgss.spi;

import com.ibm.security.jgss.InquireType;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A mechanism's security context. GSSContextImpl adds and strips the
 * RFC 2743 token framing; the context sees the inner tokens only.
 */
public interface GSSContextSpi {

    Provider getProvider();

    void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException;

    void setChannelBinding(ChannelBinding cb) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestDelegPolicy(boolean state) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean getDelegPolicyState();

    boolean getConfState();

    boolean getIntegState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean isEstablished();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    /**
     * Processes the peer's inner token, if any, and returns the next one
     * for the peer or null. The first call passes (null, 0).
     */
    byte[] initSecContext(InputStream is, int mechTokenLen)
            throws GSSException;

    /**
     * Acceptor counterpart of initSecContext, taking the same inner-token stream and its length.
     */
    byte[] acceptSecContext(InputStream is, int mechTokenLen)
            throws GSSException;

    void dispose() throws GSSException;

    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
            throws GSSException;

    /**
     * The bytes returned here are the input that MechanismFactory.getMechanismContext(byte[])
     * turns back into a context.
     */
    byte[] export() throws GSSException;

    Object inquireSecContext(InquireType type) throws GSSException;

    void wrap(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException;

    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    /**
     * Writes the token into the caller's array from outOffset and returns an int, unlike the forms
     * that return a new array or write to a stream.
     */
    int wrap(byte[] inBuf, int inOffset, int len, byte[] outBuf,
            int outOffset, MessageProp msgProp) throws GSSException;

    void wrap(byte[] inBuf, int offset, int len, OutputStream os,
            MessageProp msgProp) throws GSSException;

    void unwrap(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    int unwrap(byte[] inBuf, int inOffset, int len, byte[] outBuf,
            int outOffset, MessageProp msgProp) throws GSSException;

    /**
     * Reads the token from a stream but, like the array form, fills the caller's buffer from
     * outOffset.
     */
    int unwrap(InputStream is, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException;

    void getMIC(InputStream is, OutputStream os, MessageProp msgProp)
            throws GSSException;

    byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
            throws GSSException;

    /**
     * Verifies a MIC token (first) over a message (second).
     */
    void verifyMIC(InputStream tokenStream, InputStream msgStream,
            MessageProp msgProp) throws GSSException;

    /**
     * Array form of the stream verifyMIC: the token range comes first, then the message range,
     * each as buffer, offset and length.
     */
    void verifyMIC(byte[] tokenBuffer, int tokOffset, int tokLen,
            byte[] msgBuffer, int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException;
}
