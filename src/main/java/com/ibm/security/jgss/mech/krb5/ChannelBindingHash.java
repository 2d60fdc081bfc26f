package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * Channel binding that can be encoded into an octet string and digested, so
 * that it can be compared with the channel binding digest of a token.
 */
class ChannelBindingHash extends ChannelBinding {

    private byte[] encodedBindings = null; // Encoded bindings which this object refers to
    private byte[] digest = null; // Lazy implementation, only calculated when necessary

    /**
     * Initiator address of this channel binding
     */
    HostAddress initiatorAddress = null;
    /**
     * Acceptor address of this channel binding
     */
    HostAddress acceptorAddress = null;

    /**
     * Arbitrary application data associated with this channel binding
     */
    byte[] applicationData = null;

    static final byte[] zeroAddress = {0x00, 0x00, 0x00, 0x00};

    private static Debug debug;

    /**
     * Constructs a Channel Binding hash from an existing ChannelBinding object
     *
     * @param binding ChannelBinding object
     */
    ChannelBindingHash(ChannelBinding binding) {
        super(binding.getInitiatorAddress(), binding.getAcceptorAddress(), binding.getApplicationData());

        this.initiatorAddress = binding.getInitiatorAddress() == null ? null : new HostAddress(binding.getInitiatorAddress());
        this.acceptorAddress = binding.getAcceptorAddress() == null ? null : new HostAddress(binding.getAcceptorAddress());

        byte[] tmpAppData = binding.getApplicationData();
        if (tmpAppData != null) {
            this.applicationData = new byte[tmpAppData.length];
            System.arraycopy(tmpAppData, 0, this.applicationData, 0, tmpAppData.length);
        }
    }

    /**
     * Encodes the addresses and application data of this channel binding
     * into an octet string.
     *
     * @return Byte array
     */
    byte[] encodeBindings() {
        // Initiator address enc
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
        if (initiatorAddress != null) {
            byte[] lenOctos = Krb5MechBase.intToBytes(this.initiatorAddress.addrType);
            byteArr.write(lenOctos, 0, lenOctos.length);
            if (initiatorAddress.address != null) {
                lenOctos = Krb5MechBase.intToBytes(initiatorAddress.address.length);
                byteArr.write(lenOctos, 0, lenOctos.length);
                byteArr.write(initiatorAddress.address,
                        0, initiatorAddress.address.length);
            } else {
                byteArr.write(zeroAddress, 0, zeroAddress.length);
            }
        } else {
            byteArr.write(zeroAddress, 0, zeroAddress.length);
            byteArr.write(zeroAddress, 0, zeroAddress.length);
        }

        // Acceptor address enc
        if (acceptorAddress != null) {
            byte[] lenOctos = Krb5MechBase.intToBytes(acceptorAddress.addrType);
            byteArr.write(lenOctos, 0, lenOctos.length);
            if (acceptorAddress.address != null) {
                lenOctos = Krb5MechBase.intToBytes(acceptorAddress.address.length);
                byteArr.write(lenOctos, 0, lenOctos.length);
                byteArr.write(acceptorAddress.address,
                        0, acceptorAddress.address.length);
            } else {
                byteArr.write(zeroAddress, 0, zeroAddress.length);
            }
        } else {
            byteArr.write(zeroAddress, 0, zeroAddress.length);
            byteArr.write(zeroAddress, 0, zeroAddress.length);
        }

        // Application data enc
        if (applicationData != null) {
            byte[] lenOctos = Krb5MechBase.intToBytes(applicationData.length);
            byteArr.write(lenOctos, 0, lenOctos.length);
            byteArr.write(applicationData, 0, applicationData.length);
        } else {
            byteArr.write(zeroAddress, 0, zeroAddress.length);
        }
        encodedBindings = byteArr.toByteArray();

        debug.out(6, strings[7]);
        debug.out(6, encodedBindings);

        return encodedBindings;
    }

    /**
     * Computes the digest of the encoded bindings.
     *
     * @return The byte array which refers to the digest of this channel
     * binding.
     * @throws GSSException Thrown if the bindings have not been encoded yet
     * or the digest cannot be computed.
     */
    byte[] computeDigest() throws GSSException {
        // Channel bindings have not been encoded
        if (this.encodedBindings == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[1]);
        }
        // Digest the encoded bindings
        try {
            MessageDigest msgDigest = MessageDigest.getInstance(strings[4]);
            msgDigest.update(this.encodedBindings);
            digest = msgDigest.digest();

            if (digest.length != 16) {
                int length = digest.length;
                digest = null;
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new Integer[]{new
                        Integer(length), new
                        Integer(16)});
            }
            debug.out(6, strings[3]);
            debug.out(6, digest);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new String[]{e.toString()});
            return null;
        }
        return digest;
    }

    /**
     * Get a zero-filled digest of 16 bytes.
     *
     * @return byte array representing the zeroed digest
     */
    static byte[] zeroDigest() {
        byte[] tmpDigest = new byte[16];
        for (int i = 0; i < tmpDigest.length; i++)
            tmpDigest[i] = 0x00;
        debug.out(6, strings[0]);

        return tmpDigest;
    }

    /**
     * Performs a comparison between the digest of this object, and in input
     * byte sequence. If this object has no digest yet, the bindings are
     * encoded and digested first.
     *
     * @param inputDigest Input digest to match to.
     * @return True if the comparison succeeded, false otherwise.
     * @throws GSSException If the input digest is null or the digest cannot
     * be computed.
     */
    private boolean matchesDigest(byte[] inputDigest) throws GSSException {
        if (inputDigest == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6]);
        }
        // Channel bindings have not been encoded yet
        if (this.encodedBindings == null)
            encodeBindings();
        if (this.digest == null)
            computeDigest();

        return java.util.Arrays.equals(this.digest, inputDigest);
    }

    /**
     * Helper method to test if the token channel bindings match. If the local
     * object is non-null, this method returns the return value of
     * {@code matchesDigest(inp)}. If it is null, this method returns true.
     *
     * @param localHashObj Local ChannelBindingHash object, may be null
     * @param inp         Other byte digest
     * @return True if the objects represent the same digest, false otherwise
     * @throws GSSException If the digest is null or its computation could not
     * complete.
     */
    static protected boolean matches(ChannelBindingHash localHashObj, byte[] inp) throws GSSException {
        boolean matchRes = true;
        if (localHashObj != null)
            matchRes = localHashObj.matchesDigest(inp);
        return matchRes;
    }

    @Override
    public boolean equals(Object obj) {
        try {
            if (obj == null || !(obj instanceof ChannelBinding)) {
                return super.equals(obj);
            }

            ChannelBindingHash other = obj instanceof ChannelBindingHash ? (ChannelBindingHash) obj
                : new ChannelBindingHash((ChannelBinding) obj);

            if (!java.util.Arrays.equals(applicationData, other.applicationData)) {
                return false;
            }
            // Initiator addresses must properly match each other, including
            //  null addresses
            boolean addressMatch = initiatorAddress == null && other.initiatorAddress == null;
            addressMatch = addressMatch || (initiatorAddress != null && initiatorAddress.equals(other.initiatorAddress));
            if (!addressMatch)
                return false;

            // Acceptor addresses must properly match each other, including
            //  null addresses
            addressMatch = acceptorAddress == null && other.acceptorAddress == null;
            addressMatch = addressMatch || (acceptorAddress != null && acceptorAddress.equals(other.acceptorAddress));

            if (!addressMatch)
                return false;

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Accessor for the initiator address.
     *
     * @return HostAddress object referred to by the initiatorAddress element.
     * May be null.
     */
    HostAddress getInitiatorHostAddress() {
        return this.initiatorAddress;
    }

    static {
        debug = new Debug();
    }

    private static final String strings[] = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 1;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
