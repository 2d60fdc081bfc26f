package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Krb5OutputStream
  extends BufferedOutputStream
{
  private static Charset charset;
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
  
  public Krb5OutputStream(OutputStream paramOutputStream)
  {
    super(paramOutputStream);
  }
  
  public Krb5OutputStream(OutputStream paramOutputStream, int paramInt)
  {
    super(paramOutputStream);
    version = paramInt;
  }
  
  public void writeInt(int paramInt)
    throws IOException
  {
    writeInt32(paramInt);
  }
  
  public void writeShort(int paramInt)
    throws IOException
  {
    writeInt16(paramInt);
  }
  
  public void writeByte(int paramInt)
    throws IOException
  {
    write(paramInt & 0xFF);
  }
  
  protected void writeInt32(int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[4];
    arrayOfByte[0] = ((byte)(paramInt >>> 24 & 0xFF));
    arrayOfByte[1] = ((byte)(paramInt >>> 16 & 0xFF));
    arrayOfByte[2] = ((byte)(paramInt >>> 8 & 0xFF));
    arrayOfByte[3] = ((byte)(paramInt & 0xFF));
    
    write(arrayOfByte, 0, 4);
  }
  
  protected void writeInt16(int paramInt)
    throws IOException
  {
    byte[] arrayOfByte = new byte[2];
    arrayOfByte[0] = ((byte)((paramInt & 0xFF00) >>> 8 & 0xFF));
    arrayOfByte[1] = ((byte)(paramInt & 0xFF));
    
    write(arrayOfByte, 0, 2);
  }
  
  protected void writeString(String paramString)
    throws IOException
  {
    if (paramString == null) {
      return;
    }
    byte[] arrayOfByte = paramString.getBytes(charset);
    writeInt(arrayOfByte.length);
    if (arrayOfByte.length > 0) {
      write(arrayOfByte);
    }
  }
  
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if ((arrayOfChar.length < 2) && (arrayOfChar.length != 0)) {
      arrayOfChar[0] ^= 0x64;
    }
    return arrayOfChar;
  }
  
  private static String decodeString(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++)
    {
      int n;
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
