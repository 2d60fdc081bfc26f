/*
 * Reads and writes the NegTokenInit SEQUENCE. Decoding walks the fields in tag order and reads
 * each optional field only when the next tag matches, so absent fields stay null. Encoding writes
 * the non-null fields in the same order, each wrapped in a constructed context tag. The static
 * helpers sequence, field and putField are shared with TargNegToken.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

// RFC 4178 NegTokenInit ::= SEQUENCE { mechTypes [0] MechTypeList, reqFlags [1] ContextFlags OPTIONAL,
// mechToken [2] OCTET STRING OPTIONAL, mechListMIC [3] OCTET STRING OPTIONAL, ... }
// mechTypes is left out of the later tokens of a negotiation.
class InitNegToken
{
  private MechTypeList mechTypes;
  private ContextFlags reqFlags;
  private byte[] mechToken;
  private byte[] mechListMIC;

  public InitNegToken(MechTypeList mechTypes, ContextFlags reqFlags, byte[] mechToken, byte[] mechListMIC)
  {
    this.mechTypes = mechTypes;
    this.reqFlags = reqFlags;
    this.mechToken = mechToken;
    this.mechListMIC = mechListMIC;
  }

  // Reads the contents of the [0] choice.
  public InitNegToken(DerInputStream data)
    throws IOException
  {
    // data must start with a SEQUENCE; its fields are read in order, and any fields after [3] are
    // left unread.
    DerInputStream in = sequence(data);
    DerValue field;
    if ((field = field(in, 0)) != null) {
      this.mechTypes = new MechTypeList(field);
    }
    if ((field = field(in, 1)) != null) {
      this.reqFlags = new ContextFlags(field);
    }
    if ((field = field(in, 2)) != null) {
      this.mechToken = field.getOctetString();
    }
    if ((field = field(in, 3)) != null) {
      this.mechListMIC = field.getOctetString();
    }
  }

  // The contents of the SEQUENCE that data holds.
  static DerInputStream sequence(DerInputStream data)
    throws IOException
  {
    DerValue seq = data.getDerValue();
    // Any other tag, for example a bare OCTET STRING, fails with an IOException.
    if (seq.getTag() != DerValue.tag_Sequence) {
      throw new IOException("SEQUENCE");
    }
    return seq.getData();
  }

  // The value inside the next field if that is [tag], else null.
  static DerValue field(DerInputStream in, int tag)
    throws IOException
  {
    // Only the tag-number bits of the next identifier are compared, so an absent optional field or
    // the end of the sequence yields null and leaves the stream where it was.
    if ((in.available() == 0) || ((in.peekByte() & 0x1F) != tag)) {
      return null;
    }
    // The first getDerValue reads the whole [tag] wrapper, getData opens it, and the last
    // getDerValue reads the value inside, so only the first value in a wrapper is kept.
    return in.getDerValue().getData().getDerValue();
  }

  static void putField(DerOutputStream out, int tag, byte[] encoding)
    throws IOException
  {
    // Writes the encoding inside a constructed context-specific [tag], the wrapper that field
    // removes when reading.
    out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)tag), encoding);
  }

  // The NegTokenInit SEQUENCE.
  public byte[] asn1Encode()
    throws IOException
  {
    DerOutputStream body = new DerOutputStream();
    if (this.mechTypes != null) {
      putField(body, 0, this.mechTypes.asn1Encode());
    }
    if (this.reqFlags != null) {
      putField(body, 1, this.reqFlags.asn1Encode());
    }
    if (this.mechToken != null) {
      // The OCTET STRING is encoded first and then wrapped, so the [2] wrapper holds a complete
      // TLV.
      putField(body, 2, new DerValue(DerValue.tag_OctetString, this.mechToken).toByteArray());
    }
    if (this.mechListMIC != null) {
      putField(body, 3, new DerValue(DerValue.tag_OctetString, this.mechListMIC).toByteArray());
    }
    DerOutputStream out = new DerOutputStream();
    // The fields are gathered in body first because the SEQUENCE length must be known before its
    // contents are written.
    out.write(DerValue.tag_Sequence, body);
    return out.toByteArray();
  }

  public MechTypeList getMechTypes()
  {
    return this.mechTypes;
  }

  public ContextFlags getReqFlags()
  {
    return this.reqFlags;
  }

  public byte[] getMechListMIC()
  {
    return this.mechListMIC;
  }

  public byte[] getMechToken()
  {
    // Returns the stored array itself, as the other getters do.
    return this.mechToken;
  }
}
