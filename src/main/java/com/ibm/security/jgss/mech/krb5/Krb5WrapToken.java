/*
 * Chooses the algorithm pair for Kerberos wrap tokens from a quality-of-protection value and
 * session key, picks the matching concrete token class, and writes and parses the fixed token
 * header. fromBytes and fromStream call selectAlgorithmsForProp, then dispatch on the chosen
 * checksum type: type 7 goes to the Rc4 classes and types 6, 8 and 9 to the general ones.
 * Subclasses share the fields set by the validating constructor. buildHeader needs algorithms and
 * messageProp to be set, and parseToken reads algorithms when the checksum field is 9. The static
 * block fills the message table and the header constants that both writing and parsing depend on.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5WrapToken extends Krb5MechBase {

  /**
   * Written as header bytes 0-1 and compared byte for byte when a token is parsed.
   */
  protected static final byte[] tokenId;

  /**
   * Fills header bytes 6-7; parseToken skips over it without checking it.
   */
  protected static final byte[] filler;

  /**
   * Written in place of the encoded checksum type at bytes 4-5 when the message property does not
   * request privacy.
   */
  protected static final byte[] sealPlaceholder;

  protected int sequenceNumber = 0;

  protected WrapAlgorithms algorithms = null;

  protected MessageProp messageProp = null;

  protected boolean initiator = true;

  protected EncryptionKey sessionKey = null;

  protected byte[] checksum = null;

  /**
   * The validating constructor accepts only 1, 2 or 3; the no-argument constructor leaves it at 0.
   */
  protected int mode;

  private static Debug debug2;

  private static final String[] messages2;

  /**
   * Checks run in this order: mode, messageProp, algorithms, sessionKey. A bad mode or null key
   * raises FAILURE, and a null messageProp or algorithms raises BAD_QOP. Fields are assigned only
   * after all four checks.
   */
  protected Krb5WrapToken(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey sessionKey,
      WrapAlgorithms algorithms) throws GSSException {
    if (mode == 1 || mode == 2 || mode == 3) {
      this.mode = mode;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages2[17], new Integer[] { new Integer(mode) });
    }
    if (messageProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken.messages2[1]);
    }
    if (algorithms == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken.messages2[16]);
    }
    if (sessionKey == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages2[12]);
    }
    this.messageProp = messageProp;
    this.algorithms = algorithms;
    this.sequenceNumber = sequenceNumber;
    this.initiator = initiator;
    this.sessionKey = sessionKey;
  }

  /**
   * Does no validation, so any subclass using it must set the shared fields itself before building
   * or parsing a header.
   */
  protected Krb5WrapToken() {
  }

  /**
   * The checksum type of the selected algorithms decides the class: 6, 8 and 9 give
   * BytesWrapToken, 7 gives Rc4BytesWrapToken, and any other value raises BAD_QOP.
   */
  static Krb5WrapToken fromBytes(final int mode, final byte[] bytes, final int offset, final int length, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey sessionKey) throws GSSException {
    final WrapAlgorithms algorithms = selectAlgorithmsForProp(messageProp, sessionKey);
    switch (algorithms.getChecksumType()) {
      case 8:
      case 9:
      case 6: {
        return new BytesWrapToken(mode, bytes, offset, length, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
      }
      case 7: {
        return new Rc4BytesWrapToken(mode, bytes, offset, length, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
      }
      default: {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken.messages2[0], new Integer[] { new Integer(algorithms.getChecksumType()) });
        return null;
      }
    }
  }

  /**
   * Uses the same dispatch as fromBytes, but builds the stream-reading subclasses.
   */
  static Krb5WrapToken fromStream(final int mode, final InputStream in, final MessageProp messageProp, final int sequenceNumber, final boolean initiator, final EncryptionKey sessionKey) throws GSSException {
    final WrapAlgorithms algorithms = selectAlgorithmsForProp(messageProp, sessionKey);
    switch (algorithms.getChecksumType()) {
      case 8:
      case 9:
      case 6: {
        return new StreamWrapToken(mode, in, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
      }
      case 7: {
        return new Rc4StreamWrapToken(mode, in, messageProp, sequenceNumber, initiator, sessionKey, algorithms);
      }
      default: {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken.messages2[0], new Integer[] { new Integer(algorithms.getChecksumType()) });
        return null;
      }
    }
  }

  /**
   * A qop of 0 derives both values from the key's etype: 16 gives (5, 8), an RC4-HMAC etype gives
   * (4, 7), and anything else gives (2, 6). A non-zero qop becomes the second value: 8 pairs with
   * 5, 6 with 2 and 7 with 4, while 9 takes its first value from the etype. For example, qop 9
   * with an RC4-HMAC key yields (4, 9). Any other qop raises BAD_QOP.
   */
  static WrapAlgorithms selectAlgorithms(final int qop, final EncryptionKey encryptionKey) throws GSSException {
    WrapAlgorithms selected = null;
    if (qop == 0) {
      if (encryptionKey == null) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages2[12]);
      }
      final int type = encryptionKey.getEType();
      if (type == 16) {
        selected = new WrapAlgorithms(5, 8);
      }
      else if (EncryptedData.isRc4HMacEncType(type)) {
        selected = new WrapAlgorithms(4, 7);
      }
      else {
        selected = new WrapAlgorithms(2, 6);
      }
      Krb5WrapToken.debug2.out(6, Krb5WrapToken.messages2[15] + selected + Krb5WrapToken.messages2[14] + type);
    }
    else {
      int encType = 0;
      if (qop == 8) {
        encType = 5;
      }
      else if (qop == 6) {
        encType = 2;
      }
      else if (qop == 7) {
        encType = 4;
      }
      else if (qop == 9) {
        final int etype = encryptionKey.getEType();
        if (etype == 16) {
          encType = 5;
        }
        else if (EncryptedData.isRc4HMacEncType(etype)) {
          encType = 4;
        }
        else {
          encType = 2;
        }
      }
      else {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken.messages2[0], new Integer[] { new Integer(qop) });
      }
      selected = new WrapAlgorithms(encType, qop);
      Krb5WrapToken.debug2.out(6, Krb5WrapToken.messages2[13] + selected);
    }
    return selected;
  }

  /**
   * Rejects a null messageProp with BAD_QOP before getQOP is called on it.
   */
  private static WrapAlgorithms selectAlgorithmsForProp(final MessageProp messageProp, final EncryptionKey encryptionKey) throws GSSException {
    if (messageProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, Krb5WrapToken.messages2[1]);
    }
    return selectAlgorithms(messageProp.getQOP(), encryptionKey);
  }

  /**
   * Lays out 8 bytes: the token id at 0-1, the encoded encryption type at 2-3, the checksum type
   * or placeholder at 4-5, and the filler at 6-7.
   */
  protected byte[] buildHeader() throws GSSException {
    final byte[] header = new byte[Krb5WrapToken.tokenId.length + 2 + 2 + Krb5WrapToken.filler.length];
    // Guards the sum of the constants: 2 + 2 + 2 + 2 must equal 8.
    if (header.length != 8) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages2[11], new Integer[] { new Integer(header.length), new Integer(8) });
    }
    System.arraycopy(Krb5WrapToken.tokenId, 0, header, 0, Krb5WrapToken.tokenId.length);
    int offset = Krb5WrapToken.tokenId.length;
    final byte[] sgnAlg = this.algorithms.encodeEncryptionType();
    System.arraycopy(sgnAlg, 0, header, offset, sgnAlg.length);
    offset += sgnAlg.length;
    final byte[] sealAlg = this.messageProp.getPrivacy() ? this.algorithms.encodeChecksumType() : Krb5WrapToken.sealPlaceholder;
    System.arraycopy(sealAlg, 0, header, offset, sealAlg.length);
    offset += sealAlg.length;
    System.arraycopy(Krb5WrapToken.filler, 0, header, offset, Krb5WrapToken.filler.length);
    return header;
  }

  /**
   * The header is fully built before anything is written, so a failure in buildHeader leaves the
   * stream untouched.
   */
  protected void writeHeader(final ByteArrayOutputStream out) throws GSSException {
    if (out == null) {
      I18NException.throwIllegalArgumentException(Krb5WrapToken.messages2[10]);
    }
    final byte[] header = this.buildHeader();
    out.write(header, 0, header.length);
  }

  /**
   * Reads the same 8-byte header that buildHeader writes, then an 8-byte sequence field, a
   * checksum of 8 or 20 bytes, and the remaining bytes as data.
   */
  protected ParsedWrapToken parseToken(final byte[] body) throws Exception {
    if (body == null) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5WrapToken.messages2[8]);
    }
    // Keeps the raw first 8 bytes so the parsed result carries the header exactly as received.
    final byte[] header = new byte[8];
    System.arraycopy(body, 0, header, 0, 8);
    int offset = 0;
    final byte[] tokId = new byte[Krb5WrapToken.tokenId.length];
    System.arraycopy(body, offset, tokId, 0, Krb5WrapToken.tokenId.length);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[3]);
    Krb5WrapToken.debug2.out(10, tokId);
    // A mismatch raises DEFECTIVE_TOKEN, and the message includes the two received id bytes.
    if (!Arrays.equals(tokId, Krb5WrapToken.tokenId)) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, Krb5WrapToken.messages2[6], new String[] { Byte.toString(tokId[0]) + Byte.toString(tokId[1]) });
    }
    offset += Krb5WrapToken.tokenId.length;
    final byte[] sgnAlg = new byte[2];
    System.arraycopy(body, offset, sgnAlg, 0, 2);
    final int encType = WrapAlgorithms.decodeEncryptionType(sgnAlg);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[9] + encType);
    offset += 2;
    final byte[] sealAlg = new byte[2];
    System.arraycopy(body, offset, sealAlg, 0, 2);
    final int cksumType = WrapAlgorithms.decodeChecksumType(sealAlg);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[4] + cksumType);
    offset += 2;
    offset += Krb5WrapToken.filler.length;
    final byte[] sndSeq = new byte[8];
    System.arraycopy(body, offset, sndSeq, 0, 8);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[5]);
    Krb5WrapToken.debug2.out(10, sndSeq);
    offset += 8;
    // Type 8 takes 20 bytes. Type 9 takes 20 only when this token's own algorithms report checksum
    // type 8, and otherwise 8. Every other type takes 8.
    int cksumLength = 0;
    if (cksumType == 8) {
      cksumLength = 20;
    }
    else if (cksumType == 9) {
      if (this.algorithms.getChecksumType() == 8) {
        cksumLength = 20;
      }
      else {
        cksumLength = 8;
      }
    }
    else {
      cksumLength = 8;
    }
    final byte[] sgnCksum = new byte[cksumLength];
    System.arraycopy(body, offset, sgnCksum, 0, cksumLength);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[7]);
    Krb5WrapToken.debug2.out(10, sgnCksum);
    offset += cksumLength;
    // Everything after the checksum is data. For example, a 40-byte body with checksum type 6 has
    // its data start at offset 16 + 8 = 24, leaving 16 bytes.
    final byte[] data = new byte[body.length - offset];
    System.arraycopy(body, offset, data, 0, data.length);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[2]);
    Krb5WrapToken.debug2.out(10, data);
    return new ParsedWrapToken(encType, cksumType, header, sndSeq, sgnCksum, data);
  }

  int getSequenceNumber() {
    return this.sequenceNumber;
  }

  abstract byte[] encode() throws GSSException;

  // Message keys are stored XOR-encoded and decoded once at class load.
  private static String decode(final String encoded) {
    // Each character is XORed with the key entry at index i % 5, so the key repeats every five
    // characters.
    final char[] chars = encoded.toCharArray();
    final int[] key = { 116, 10, 103, 100, 107 };
    for (int i = 0; i < chars.length; ++i) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }

  static {
    // Each decoded message keeps the index of its encoded entry, and those fixed indexes are used
    // throughout the class; debug2 is created here before any static method can log.
    final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    messages2 = new String[encoded.length];
    for (int i = 0; i < encoded.length; ++i) {
      messages2[i] = decode(encoded[i]);
    }
    tokenId = new byte[] { 2, 1 };
    filler = new byte[] { (byte)255, (byte)255 };
    sealPlaceholder = new byte[] { (byte)255, (byte)255 };
    Krb5WrapToken.debug2 = new Debug();
  }
}
