/*
 * Wraps a Java string as an ASN.1 GeneralString and converts it to and from DER values. A static
 * initializer builds a small text table and reads the altCharset flag once. The decoding
 * constructor and toDerValue both use that flag to pick one of two charset names from the table,
 * so bytes round-trip under the same choice.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.AccessController;

import sun.security.action.GetBooleanAction;

public final class GeneralString
{
  /**
   * Set once at class load from a Boolean system property named by strings[3]; Krb5InputStream and
   * Krb5OutputStream also read it to choose their charsets.
   */
  public static final boolean altCharset;
  private final String value;
  private static final String[] strings;
  
  static
  {
    String[] arrayOfEncoded = { "", "", "", "" };
    String[] arrayOfString = new String[4];
    for (int n = 0; n < arrayOfEncoded.length; n++)
    {
      // Each char is XORed with a key chosen by its position mod 5, so index 7 uses the key for 7
      // % 5 = 2, which is 24.
      char[] arrayOfChar = arrayOfEncoded[n].toCharArray();
      for (int i = 0; i < arrayOfChar.length; i++)
      {
        int i5;
        switch (i % 5)
        {
        case 0: 
          i5 = 104;
          break;
        case 1: 
          i5 = 30;
          break;
        case 2: 
          i5 = 24;
          break;
        case 3: 
          i5 = 8;
          break;
        default: 
          i5 = 55;
        }
        arrayOfChar[i] = ((char)(arrayOfChar[i] ^ i5));
      }
      arrayOfString[n] = new String(arrayOfChar).intern();
    }
    strings = arrayOfString;
    // Must run after strings is assigned, since the property name comes from strings[3].
    altCharset = ((Boolean)AccessController.doPrivileged(new GetBooleanAction(strings[3]))).booleanValue();
  }
  
  public static boolean getAltCharset()
  {
    return altCharset;
  }
  
  public GeneralString(String value)
  {
    this.value = value;
  }
  
  public GeneralString(DerValue encoding)
    throws IOException
  {
    // Any other tag is rejected, with the tag found appended to the message.
    if (encoding.getTag() != DerValue.tag_GeneralString) {
      throw new IOException(strings[2] + encoding.getTag());
    }
    value = new String(encoding.getDataBytes(), altCharset ? strings[1] : strings[0]);
  }
  
  @Override
  public String toString()
  {
    return value;
  }
  
  public DerValue toDerValue()
    throws IOException
  {
    return new DerValue(DerValue.tag_GeneralString, value.getBytes(altCharset ? strings[1] : strings[0]));
  }
}
