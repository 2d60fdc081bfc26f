/*
 * Holds the mechanism Oids of a negotiation and converts them to and from a DER SEQUENCE OF OBJECT
 * IDENTIFIER, keeping their order.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ietf.jgss.Oid;

// RFC 4178 MechTypeList ::= SEQUENCE OF MechType
class MechTypeList
{
  private Oid[] mechs;

  public MechTypeList(Oid[] mechs)
  {
    this.mechs = mechs;
  }

  MechTypeList(DerValue encoding)
    throws IOException
  {
    if (encoding.getTag() != DerValue.tag_Sequence) {
      throw new IOException("MechTypeList");
    }
    List<Oid> list = new ArrayList<>();
    DerInputStream in = encoding.getData();
    // Every element is read as an OID until the contents are used up; an empty SEQUENCE gives an
    // empty array.
    while (in.available() > 0) {
      list.add(in.getDerValue().getOID());
    }
    this.mechs = list.toArray(new Oid[0]);
  }

  // The DER encoding, which is also the input of the mechListMIC.
  public byte[] asn1Encode()
    throws IOException
  {
    DerOutputStream body = new DerOutputStream();
    // Oids are written in array order, so reordering mechs changes the bytes and any MIC computed
    // over them.
    for (int i = 0; i < this.mechs.length; i++) {
      body.putOID(this.mechs[i]);
    }
    DerOutputStream out = new DerOutputStream();
    out.write(DerValue.tag_Sequence, body);
    return out.toByteArray();
  }

  public Oid[] getMechs()
  {
    return this.mechs;
  }
}
