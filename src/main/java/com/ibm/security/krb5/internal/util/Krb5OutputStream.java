/*
 * Writes big-endian integers and length-prefixed strings to a buffered stream in the layout
 * Krb5InputStream reads. A static initializer picks one charset from system properties and
 * GeneralString's altCharset flag, and writeString uses it for every instance. The constructor
 * stores the version field, but nothing shown here reads it.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Krb5OutputStream
  extends BufferedOutputStream
{
  private static Charset charset;
  /**
   * Keeps its initial value unless the two-argument constructor supplies another.
   */
  protected int version = 1283;
  
  static
  {
    // Pick the charset used for strings written to the stream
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
  
  public Krb5OutputStream(OutputStream out)
  {
    super(out);
  }
  
  public Krb5OutputStream(OutputStream out, int version)
  {
    super(out);
    this.version = version;
  }
  
  public void writeInt(int value)
    throws IOException
  {
    writeInt32(value);
  }
  
  public void writeShort(int value)
    throws IOException
  {
    writeInt16(value);
  }
  
  public void writeByte(int value)
    throws IOException
  {
    // Only the low 8 bits are written, so 0x1FF writes 0xFF.
    write(value & 0xFF);
  }
  
  protected void writeInt32(int value)
    throws IOException
  {
    byte[] bytes = new byte[4];
    // Most significant byte first: 258 becomes 00 00 01 02.
    bytes[0] = ((byte)(value >>> 24 & 0xFF));
    bytes[1] = ((byte)(value >>> 16 & 0xFF));
    bytes[2] = ((byte)(value >>> 8 & 0xFF));
    bytes[3] = ((byte)(value & 0xFF));
    
    write(bytes, 0, 4);
  }
  
  protected void writeInt16(int value)
    throws IOException
  {
    byte[] bytes = new byte[2];
    // Only the low 16 bits are kept: 0x12345 is written as 0x23 0x45.
    bytes[0] = ((byte)((value & 0xFF00) >>> 8 & 0xFF));
    bytes[1] = ((byte)(value & 0xFF));
    
    write(bytes, 0, 2);
  }
  
  protected void writeString(String value)
    throws IOException
  {
    // A null value writes nothing at all, not even a length prefix.
    if (value == null) {
      return;
    }
    byte[] bytes = value.getBytes(charset);
    // The prefix counts encoded bytes, not chars, so it can exceed value.length(); an empty string
    // writes only a 4-byte zero.
    writeInt(bytes.length);
    if (bytes.length > 0) {
      write(bytes);
    }
  }
  
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if ((arrayOfChar.length < 2) && (arrayOfChar.length != 0)) {
      // A one-char input gets an extra XOR with 0x64 before decodeString's positional key.
      arrayOfChar[0] ^= 0x64;
    }
    return arrayOfChar;
  }
  
  private static String decodeString(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++)
    {
      int n;
      // The key cycles on position mod 5, so index 7 uses 14.
      switch (i % 5)
      {
      case 0: 
        n = 37;
        break;
      case 1: 
        n = 120;
        break;
      case 2: 
        n = 14;
        break;
      case 3: 
        n = 33;
        break;
      default: 
        n = 100;
      }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }
}
