/*
 * Checks the DER encoding and decoding of SPNEGO token parts (ContextFlags, MechTypeList,
 * InitNegToken and TargNegToken) against hand-written byte strings. The hex constants are encoded
 * OIDs that are joined into larger tokens. Every assertion compares exact bytes, including round
 * trips where a parsed token must re-encode to its input.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.ietf.jgss.Oid;
import org.junit.Test;

public class SpnegoTokenTest
{
  private static final String KRB5 = "06092A864886F712010202";
  private static final String MS_KRB5 = "06092A864882F712010202";
  private static final String NTLM = "060A2B06010401823702020A";

  /**
   * Hex to bytes with leading zeros kept. Prefixing "10" makes the value positive with first byte
   * 0x10, below 0x80, so no sign byte is added; that byte is then dropped. For example, "00FF"
   * becomes {0x10, 0, 0xFF} and then {0, 0xFF}. The input needs an even number of digits.
   */
  private static byte[] hex(String s)
  {
    byte[] b = new BigInteger("10" + s, 16).toByteArray();
    return Arrays.copyOfRange(b, 1, b.length);
  }

  @Test
  public void flagsMapToRfc4178Bits() throws Exception
  {
    // SPNEGOContext's order anon, conf, deleg, integ, mutual, replay, sequence against
    // anonFlag(4), confFlag(5), delegFlag(0), integFlag(6), mutualFlag(1), replayFlag(2), sequenceFlag(3)
    int[] rfcBit = { 4, 5, 0, 6, 1, 2, 3 };
    // Each flag set alone must encode as BIT STRING tag 3, length 2 and one unused bit, then one
    // byte whose bit is at its RFC position counted from the most significant bit. For example,
    // deleg (i = 2) maps to bit 0, giving 0x80.
    for (int i = 0; i < 7; i++) {
      boolean[] flags = new boolean[7];
      flags[i] = true;
      byte[] enc = new ContextFlags(flags).asn1Encode();
      assertArrayEquals(new byte[] { 3, 2, 1, (byte)(0x80 >> rfcBit[i]) }, enc);
      // Decoding must give back exactly that one flag, in SPNEGOContext's order.
      ContextFlags back = new ContextFlags(new DerValue(enc));
      for (int j = 0; j < 7; j++) {
        assertEquals(i == j, back.getFlag(j));
      }
    }
    // a peer's shorter BIT STRING: delegFlag only
    ContextFlags peer = new ContextFlags(new DerValue(hex("03020780")));
    for (int j = 0; j < 7; j++) {
      assertEquals(j == 2, peer.getFlag(j));
    }
  }

  @Test
  public void mechListMicInputIsDerSequenceOfOid() throws Exception
  {
    Oid[] mechs = { new Oid("1.2.840.113554.1.2.2"), new Oid("1.2.840.48018.1.2.2") };
    // A SEQUENCE tag with length 0x16 (22, two 11-byte OIDs), followed by the OIDs in the given
    // order.
    assertArrayEquals(hex("3016" + KRB5 + MS_KRB5), new MechTypeList(mechs).asn1Encode());
  }

  @Test
  public void parsesPeerTokens() throws Exception
  {
    // NegTokenInit offering MS-KRB5, KRB5, NTLM with a mechToken and no reqFlags
    String mechTypes = "3022" + MS_KRB5 + KRB5 + NTLM;
    byte[] init = hex("A031302FA024" + mechTypes + "A20704056003010203");
    DerValue v = new DerValue(init);
    // Tag number 0 selects NegTokenInit.
    assertEquals(0, v.getTag() & 0x1F);
    InitNegToken t = new InitNegToken(v.getData());
    assertArrayEquals(new Oid[] { new Oid("1.2.840.48018.1.2.2"), new Oid("1.2.840.113554.1.2.2"),
      new Oid("1.3.6.1.4.1.311.2.2.10") }, t.getMechTypes().getMechs());
    // Re-encoding mechTypes must reproduce the received bytes, because a mechListMIC is checked
    // over them.
    assertArrayEquals(hex(mechTypes), t.getMechTypes().asn1Encode());
    assertNull(t.getReqFlags());
    assertArrayEquals(hex("6003010203"), t.getMechToken());
    assertNull(t.getMechListMIC());
    // Re-encoding the token gives the input without its two-byte outer tag and length.
    assertArrayEquals(Arrays.copyOfRange(init, 2, init.length), t.asn1Encode());

    // NegTokenResp accept-completed with long-form lengths
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 130 bytes is more than 127, so this token and every length around it need the long form.
    byte[] apRep = new byte[130];
    Arrays.fill(apRep, (byte)0x6F);
    out.write(hex("A181A53081A2A0030A0100A10B" + MS_KRB5 + "A28185048182"));
    out.write(apRep);
    out.write(hex("A306040401020304"));
    byte[] resp = out.toByteArray();
    v = new DerValue(resp);
    assertEquals(1, v.getTag() & 0x1F);
    TargNegToken r = new TargNegToken(v.getData());
    assertEquals(Integer.valueOf(0), r.getNegResult());
    assertEquals(new Oid("1.2.840.48018.1.2.2"), r.getSupportedMech());
    assertArrayEquals(apRep, r.getResponseToken());
    assertArrayEquals(hex("01020304"), r.getMechListMIC());
    // The outer tag and its length bytes, three bytes in all, are left out of the re-encoded
    // comparison.
    assertArrayEquals(Arrays.copyOfRange(resp, 3, resp.length), r.asn1Encode());

    // reject: negState ENUMERATED 2 alone
    assertArrayEquals(hex("3005A0030A0102"), new TargNegToken(Integer.valueOf(2), null, null, null).asn1Encode());
  }
}
