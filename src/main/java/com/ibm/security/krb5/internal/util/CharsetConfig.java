/*
 * Exposes GeneralString's alternate-charset setting through a static helper that cannot be
 * instantiated.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Whether strings are encoded with the alternate charset: the switch that GeneralString reads.
 */
public final class CharsetConfig
{
  private CharsetConfig() {}

  public static boolean useAlternateCharset()
  {
    return GeneralString.getAltCharset();
  }
}
