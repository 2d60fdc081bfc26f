/*
 * Converts between the SPNEGOContext order of seven context flags and their bit positions in the
 * DER BIT STRING, in both directions.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

// RFC 4178 ContextFlags: a BIT STRING of delegFlag(0) mutualFlag(1) replayFlag(2) sequenceFlag(3) anonFlag(4)
// confFlag(5) integFlag(6); getFlag(i) reads them in SPNEGOContext's order.
class ContextFlags
{
  /**
   * BITS[i] is the bit position of flag i; for example, getFlag(0) is bit 4, anonFlag, and
   * getFlag(2) is bit 0, delegFlag.
   */
  private static final int[] BITS = { 4, 5, 0, 6, 1, 2, 3 };

  private boolean[] flags = new boolean[BITS.length];

  public ContextFlags(boolean[] flags)
  {
    // The caller's array must hold at least seven values; they are copied, so later changes to it
    // are not seen.
    System.arraycopy(flags, 0, this.flags, 0, BITS.length);
  }

  ContextFlags(DerValue encoding)
    throws IOException
  {
    boolean[] bits = encoding.getBitString();
    for (int i = 0; i < BITS.length; i++) {
      // Bits beyond the received string's length read as false, so a three-bit string leaves every
      // flag false except possibly delegFlag, mutualFlag and replayFlag.
      this.flags[i] = (BITS[i] < bits.length) && (bits[BITS[i]]);
    }
  }

  public boolean getFlag(int i)
  {
    return this.flags[i];
  }

  byte[] asn1Encode()
    throws IOException
  {
    boolean[] bits = new boolean[BITS.length];
    for (int i = 0; i < BITS.length; i++) {
      // All seven positions are always written, including the false ones.
      bits[BITS[i]] = this.flags[i];
    }
    DerOutputStream out = new DerOutputStream();
    out.putBitString(bits);
    return out.toByteArray();
  }
}
