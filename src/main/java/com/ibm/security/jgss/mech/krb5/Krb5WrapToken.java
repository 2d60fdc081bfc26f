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

  protected static final byte[] tokenId;

  protected static final byte[] filler;

  protected static final byte[] sealPlaceholder;

  protected int sequenceNumber = 0;

  protected WrapAlgorithms algorithms = null;

  protected MessageProp messageProp = null;

  protected boolean initiator = true;

  protected EncryptionKey sessionKey = null;

  protected byte[] checksum = null;

  protected int mode;

  private static Debug debug2;

  private static final String[] messages2;

  protected Krb5WrapToken(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey sessionKey,
      WrapAlgorithms algorithms) throws GSSException {
    if (mode == 1 || mode == 2 || mode == 3) {
      this.mode = mode;
    } else {
      I18NException.throwGSSException(11, 0, Krb5WrapToken.messages2[17], new Integer[] { new Integer(mode) });
    }
    if (messageProp == null) {
      I18NException.throwGSSException(14, 0, Krb5WrapToken.messages2[1]);
    }
    if (algorithms == null) {
      I18NException.throwGSSException(14, 0, Krb5WrapToken.messages2[16]);
    }
    if (sessionKey == null) {
      I18NException.throwGSSException(11, 0, Krb5WrapToken.messages2[12]);
    }
    this.messageProp = messageProp;
    this.algorithms = algorithms;
    this.sequenceNumber = sequenceNumber;
    this.initiator = initiator;
    this.sessionKey = sessionKey;
  }

  protected Krb5WrapToken() {
  }

  static Krb5WrapToken fromBytes(final int mode, final byte[] array, final int n, final int n2, final MessageProp messageProp, final int n3, final boolean b, final EncryptionKey encryptionKey) throws GSSException {
    final WrapAlgorithms selectAlgorithmsForProp = selectAlgorithmsForProp(messageProp, encryptionKey);
    switch (selectAlgorithmsForProp.getChecksumType()) {
      case 8:
      case 9:
      case 6: {
        return new BytesWrapToken(mode, array, n, n2, messageProp, n3, b, encryptionKey, selectAlgorithmsForProp);
      }
      case 7: {
        return new Rc4BytesWrapToken(mode, array, n, n2, messageProp, n3, b, encryptionKey, selectAlgorithmsForProp);
      }
      default: {
        I18NException.throwGSSException(14, 0, Krb5WrapToken.messages2[0], new Integer[] { new Integer(selectAlgorithmsForProp.getChecksumType()) });
        return null;
      }
    }
  }

  static Krb5WrapToken fromStream(final int mode, final InputStream inputStream, final MessageProp messageProp, final int n, final boolean b, final EncryptionKey encryptionKey) throws GSSException {
    final WrapAlgorithms selectAlgorithmsForProp = selectAlgorithmsForProp(messageProp, encryptionKey);
    switch (selectAlgorithmsForProp.getChecksumType()) {
      case 8:
      case 9:
      case 6: {
        return new StreamWrapToken(mode, inputStream, messageProp, n, b, encryptionKey, selectAlgorithmsForProp);
      }
      case 7: {
        return new Rc4StreamWrapToken(mode, inputStream, messageProp, n, b, encryptionKey, selectAlgorithmsForProp);
      }
      default: {
        I18NException.throwGSSException(14, 0, Krb5WrapToken.messages2[0], new Integer[] { new Integer(selectAlgorithmsForProp.getChecksumType()) });
        return null;
      }
    }
  }

  static WrapAlgorithms selectAlgorithms(final int qop, final EncryptionKey encryptionKey) throws GSSException {
    WrapAlgorithms selected = null;
    if (qop == 0) {
      if (encryptionKey == null) {
        I18NException.throwGSSException(11, 0, Krb5WrapToken.messages2[12]);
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
      int n = 0;
      if (qop == 8) {
        n = 5;
      }
      else if (qop == 6) {
        n = 2;
      }
      else if (qop == 7) {
        n = 4;
      }
      else if (qop == 9) {
        final int etype = encryptionKey.getEType();
        if (etype == 16) {
          n = 5;
        }
        else if (EncryptedData.isRc4HMacEncType(etype)) {
          n = 4;
        }
        else {
          n = 2;
        }
      }
      else {
        I18NException.throwGSSException(14, 0, Krb5WrapToken.messages2[0], new Integer[] { new Integer(qop) });
      }
      selected = new WrapAlgorithms(n, qop);
      Krb5WrapToken.debug2.out(6, Krb5WrapToken.messages2[13] + selected);
    }
    return selected;
  }

  private static WrapAlgorithms selectAlgorithmsForProp(final MessageProp messageProp, final EncryptionKey encryptionKey) throws GSSException {
    if (messageProp == null) {
      I18NException.throwGSSException(14, 0, Krb5WrapToken.messages2[1]);
    }
    return selectAlgorithms(messageProp.getQOP(), encryptionKey);
  }

  protected byte[] buildHeader() throws GSSException {
    final byte[] array = new byte[Krb5WrapToken.tokenId.length + 2 + 2 + Krb5WrapToken.filler.length];
    if (array.length != 8) {
      I18NException.throwGSSException(11, 0, Krb5WrapToken.messages2[11], new Integer[] { new Integer(array.length), new Integer(8) });
    }
    System.arraycopy(Krb5WrapToken.tokenId, 0, array, 0, Krb5WrapToken.tokenId.length);
    int n = Krb5WrapToken.tokenId.length;
    final byte[] encodeEncryptionType = this.algorithms.encodeEncryptionType();
    System.arraycopy(encodeEncryptionType, 0, array, n, encodeEncryptionType.length);
    n += encodeEncryptionType.length;
    final byte[] array2 = this.messageProp.getPrivacy() ? this.algorithms.encodeChecksumType() : Krb5WrapToken.sealPlaceholder;
    System.arraycopy(array2, 0, array, n, array2.length);
    n += array2.length;
    System.arraycopy(Krb5WrapToken.filler, 0, array, n, Krb5WrapToken.filler.length);
    return array;
  }

  protected void writeHeader(final ByteArrayOutputStream byteArrayOutputStream) throws GSSException {
    if (byteArrayOutputStream == null) {
      I18NException.throwIllegalArgumentException(Krb5WrapToken.messages2[10]);
    }
    final byte[] buildHeader = this.buildHeader();
    byteArrayOutputStream.write(buildHeader, 0, buildHeader.length);
  }

  protected ParsedWrapToken parseToken(final byte[] array) throws Exception {
    if (array == null) {
      I18NException.throwGSSException(10, 0, Krb5WrapToken.messages2[8]);
    }
    final byte[] array2 = new byte[8];
    System.arraycopy(array, 0, array2, 0, 8);
    int n = 0;
    final byte[] array3 = new byte[Krb5WrapToken.tokenId.length];
    System.arraycopy(array, n, array3, 0, Krb5WrapToken.tokenId.length);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[3]);
    Krb5WrapToken.debug2.out(10, array3);
    if (!Arrays.equals(array3, Krb5WrapToken.tokenId)) {
      I18NException.throwGSSException(10, 0, Krb5WrapToken.messages2[6], new String[] { Byte.toString(array3[0]) + Byte.toString(array3[1]) });
    }
    n += Krb5WrapToken.tokenId.length;
    final byte[] array4 = new byte[2];
    System.arraycopy(array, n, array4, 0, 2);
    final int decodeEncryptionType = WrapAlgorithms.decodeEncryptionType(array4);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[9] + decodeEncryptionType);
    n += 2;
    final byte[] array5 = new byte[2];
    System.arraycopy(array, n, array5, 0, 2);
    final int decodeChecksumType = WrapAlgorithms.decodeChecksumType(array5);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[4] + decodeChecksumType);
    n += 2;
    n += Krb5WrapToken.filler.length;
    final byte[] array6 = new byte[8];
    System.arraycopy(array, n, array6, 0, 8);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[5]);
    Krb5WrapToken.debug2.out(10, array6);
    n += 8;
    int n2 = 0;
    if (decodeChecksumType == 8) {
      n2 = 20;
    }
    else if (decodeChecksumType == 9) {
      if (this.algorithms.getChecksumType() == 8) {
        n2 = 20;
      }
      else {
        n2 = 8;
      }
    }
    else {
      n2 = 8;
    }
    final byte[] array7 = new byte[n2];
    System.arraycopy(array, n, array7, 0, n2);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[7]);
    Krb5WrapToken.debug2.out(10, array7);
    n += n2;
    final byte[] array8 = new byte[array.length - n];
    System.arraycopy(array, n, array8, 0, array8.length);
    Krb5WrapToken.debug2.out(10, Krb5WrapToken.messages2[2]);
    Krb5WrapToken.debug2.out(10, array8);
    return new ParsedWrapToken(decodeEncryptionType, decodeChecksumType, array2, array6, array7, array8);
  }

  int getSequenceNumber() {
    return this.sequenceNumber;
  }

  abstract byte[] encode() throws GSSException;

  // Message keys are stored XOR-encoded and decoded once at class load.
  private static String decode(final String encoded) {
    final char[] chars = encoded.toCharArray();
    final int[] key = { 116, 10, 103, 100, 107 };
    for (int i = 0; i < chars.length; ++i) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }

  static {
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
