/*
 * Reads and writes the NegTokenResp SEQUENCE using the field helpers of InitNegToken. Decoding
 * takes each optional field only when its tag comes next, in the order [0] to [3], and leaves
 * absent fields null. Encoding writes only the non-null fields, each inside a constructed context
 * tag. toString summarizes the token with sizes instead of contents.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

import org.ietf.jgss.Oid;

// RFC 4178 NegTokenResp ::= SEQUENCE { negState [0] ENUMERATED OPTIONAL, supportedMech [1] MechType OPTIONAL,
// responseToken [2] OCTET STRING OPTIONAL, mechListMIC [3] OCTET STRING OPTIONAL, ... }
class TargNegToken
{
  private Integer negResult;
  private Oid supportedMech;
  private byte[] responseToken;
  private byte[] mechListMIC;

  public TargNegToken(Integer negResult, Oid supportedMech, byte[] responseToken, byte[] mechListMIC)
  {
    this.negResult = negResult;
    this.supportedMech = supportedMech;
    this.responseToken = responseToken;
    this.mechListMIC = mechListMIC;
  }

  // Reads the contents of the [1] choice.
  public TargNegToken(DerInputStream data)
    throws IOException
  {
    // Each field is looked for once, in the order [0] to [3], so a field that arrives out of that
    // order is not read.
    DerInputStream in = InitNegToken.sequence(data);
    DerValue field;
    if ((field = InitNegToken.field(in, 0)) != null) {
      // negState is read with getInteger and boxed; its value is not checked against any range.
      this.negResult = Integer.valueOf(field.getInteger());
    }
    if ((field = InitNegToken.field(in, 1)) != null) {
      this.supportedMech = field.getOID();
    }
    if ((field = InitNegToken.field(in, 2)) != null) {
      this.responseToken = field.getOctetString();
    }
    if ((field = InitNegToken.field(in, 3)) != null) {
      this.mechListMIC = field.getOctetString();
    }
  }

  // The NegTokenResp SEQUENCE.
  public byte[] asn1Encode()
    throws IOException
  {
    DerOutputStream body = new DerOutputStream();
    if (this.negResult != null) {
      // BigInteger gives the shortest two's-complement bytes, which form the ENUMERATED content;
      // for example, 1 becomes the single byte 0x01 and 0 the single byte 0x00.
      byte[] value = BigInteger.valueOf(this.negResult.intValue()).toByteArray();
      InitNegToken.putField(body, 0, new DerValue(DerValue.tag_Enumerated, value).toByteArray());
    }
    if (this.supportedMech != null) {
      DerOutputStream mech = new DerOutputStream();
      // The OID is encoded on its own first, so that putField can wrap the complete TLV in [1].
      mech.putOID(this.supportedMech);
      InitNegToken.putField(body, 1, mech.toByteArray());
    }
    if (this.responseToken != null) {
      InitNegToken.putField(body, 2, new DerValue(DerValue.tag_OctetString, this.responseToken).toByteArray());
    }
    if (this.mechListMIC != null) {
      InitNegToken.putField(body, 3, new DerValue(DerValue.tag_OctetString, this.mechListMIC).toByteArray());
    }
    DerOutputStream out = new DerOutputStream();
    out.write(DerValue.tag_Sequence, body);
    return out.toByteArray();
  }

  public Integer getNegResult()
  {
    return this.negResult;
  }

  public Oid getSupportedMech()
  {
    return this.supportedMech;
  }

  public byte[] getResponseToken()
  {
    return this.responseToken;
  }

  public byte[] getMechListMIC()
  {
    return this.mechListMIC;
  }

  public String toString()
  {
    // Token contents appear only as lengths, for example "responseToken 120 bytes", and absent
    // fields print as null.
    return "negState " + this.negResult + ", supportedMech " + this.supportedMech
      + ", responseToken " + (this.responseToken == null ? null : this.responseToken.length + " bytes")
      + ", mechListMIC " + (this.mechListMIC == null ? null : this.mechListMIC.length + " bytes");
  }
}
