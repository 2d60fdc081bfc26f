/*
 * Reads big-endian integers and length-prefixed strings or byte arrays from a buffered stream, in
 * the layout Krb5OutputStream writes. A static initializer fills a message table by XOR and picks
 * one charset from system properties and GeneralString's altCharset flag, so loading this class
 * also initializes GeneralString. readString builds on readLengthPrefixedBytes, which builds on
 * readInt. Each fixed-size read throws IOException when fewer bytes arrive than were asked for.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Krb5InputStream
  extends BufferedInputStream
{
  /**
   * Holds the result of the latest readAndStoreShort call and keeps its initial value until that
   * method runs.
   */
  protected int lastShort = 1283;
  /**
   * Static and set once at class load, so every instance decodes strings with the same charset.
   */
  private static Charset charset;
  private boolean bigEndian = true;
  private static final String[] strings;
  
  static
  {
    String[] arrayOfString = new String[8];
    arrayOfString[0] = decodeString(decodeChars(""));
    arrayOfString[1] = decodeString(decodeChars(""));
    arrayOfString[2] = decodeString(decodeChars(""));
    arrayOfString[3] = decodeString(decodeChars(""));
    arrayOfString[4] = decodeString(decodeChars(""));
    arrayOfString[5] = decodeString(decodeChars(""));
    arrayOfString[6] = decodeString(decodeChars(""));
    arrayOfString[7] = decodeString(decodeChars(""));
    strings = arrayOfString;
    
    // Pick the charset used for strings read from the stream
    if (System.getProperty(decodeString(decodeChars(""))).equals(decodeString(decodeChars(""))))
    {
      String str = System.getProperty(decodeString(decodeChars("")));
      if ((str != null) && (str.equalsIgnoreCase(""))) {
        charset = Charset.forName(decodeString(decodeChars("")));
      } else if (GeneralString.getAltCharset()) {
        charset = Charset.forName(decodeString(decodeChars("")));
      } else {
        charset = Charset.forName(decodeString(decodeChars("")));
      }
    }
    else if (GeneralString.getAltCharset())
    {
      charset = Charset.forName(decodeString(decodeChars("")));
    }
    else
    {
      charset = Charset.forName(decodeString(decodeChars("")));
    }
  }
  
  public Krb5InputStream(InputStream in)
  {
    super(in);
  }
  
  public int readIntOfLength(int length)
    throws IOException
  {
    byte[] bytes = new byte[length];
    // A single read may return fewer bytes than requested, and this is treated as an error rather
    // than retried.
    int count = read(bytes, 0, length);
    if (count != length) {
      throw new IOException(strings[7] + length + strings[3] + count + strings[4]);
    }
    int value = 0;
    for (int i = 0; i < length; i++) {
      // Big-endian example with length 2 and bytes 0x01 0x02: 0x01 << 8 | 0x02 = 258, while the
      // other branch would give 0x0201 = 513; a length of 0 yields 0.
      if (bigEndian) {
        value |= (bytes[i] & 0xFF) << 8 * (length - i - 1);
      } else {
        value |= (bytes[i] & 0xFF) << 8 * i;
      }
    }
    return value;
  }
  
  public int readShort()
    throws IOException
  {
    return readInt16();
  }
  
  public int readInt()
    throws IOException
  {
    return readInt32();
  }
  
  /**
   * Unlike readShort, this keeps the value in lastShort for later use by callers or subclasses.
   */
  public int readAndStoreShort()
    throws IOException
  {
    lastShort = readInt16();
    return lastShort;
  }
  
  protected int readInt32()
    throws IOException
  {
    byte[] bytes = new byte[4];
    int count = read(bytes, 0, 4);
    if (count != 4) {
      throw new IOException(strings[7] + 4 + strings[3] + count + strings[4]);
    }
    // Built most significant byte first, so bytes 00 00 01 00 give 256, and a first byte of 0x80
    // or more gives a negative int.
    return bytes[3] & 0xFF | (bytes[2] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24;
  }
  
  protected int readInt16()
    throws IOException
  {
    byte[] bytes = new byte[2];
    int count = read(bytes, 0, 2);
    if (count != 2) {
      throw new IOException(strings[7] + 2 + strings[3] + count + strings[4]);
    }
    // The result is unsigned, in 0 to 65535; bytes 0x01 0x02 give 258.
    return bytes[1] & 0xFF | (bytes[0] & 0xFF) << 8;
  }
  
  protected String readString()
    throws IOException
  {
    String value = null;
    // This is null when the length prefix is zero, so an empty string written by Krb5OutputStream
    // reads back as null rather than an empty string.
    byte[] bytes = readLengthPrefixedBytes();
    if (bytes != null)
    {
      value = new String(bytes, charset);
      if (Krb5Debug.on(Krb5Debug.KDC)) {
        new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[2]).out(Krb5Debug.KDC, strings[1] + value);
      }
    }
    return value;
  }
  
  protected byte[] readLengthPrefixedBytes()
    throws IOException
  {
    byte[] bytes = null;
    int length = readInt();
    // Negative lengths and lengths above what available() reports are both rejected before any
    // array is allocated, which bounds the allocation by input already at hand.
    if (length < 0) {
      throw new IOException(strings[6] + length);
    }
    if (length > available()) {
      throw new IOException(strings[6] + length);
    }
    // A zero length consumes only the 4-byte prefix and returns null.
    if (length > 0)
    {
      bytes = new byte[length];
      int count = read(bytes, 0, length);
      if (count != length) {
        throw new IOException(strings[7] + length + strings[3] + count + strings[4]);
      }
      if (Krb5Debug.on(Krb5Debug.KDC)) {
        new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[2]).out(Krb5Debug.KDC, strings[5] + new HexDumpEncoder().encodeBuffer(bytes));
      }
    }
    return bytes;
  }
  
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    // Only a one-char input gets its first char XORed with 0x1C here, before decodeString applies
    // the positional key; empty and longer inputs pass through unchanged.
    if ((arrayOfChar.length < 2) && (arrayOfChar.length != 0)) {
      arrayOfChar[0] ^= 0x1C;
    }
    return arrayOfChar;
  }
  
  private static String decodeString(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++)
    {
      int n;
      // The key depends on position mod 5, so index 6 uses 81 and index 10 uses 78.
      switch (i % 5)
      {
      case 0: 
        n = 78;
        break;
      case 1: 
        n = 81;
        break;
      case 2: 
        n = 36;
        break;
      case 3: 
        n = 123;
        break;
      default: 
        n = 28;
      }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }
}
