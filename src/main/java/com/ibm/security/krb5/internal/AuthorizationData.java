package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.ccache.CCacheOutputStream;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Vector;

/**
 * Implements the Authorization Data in Kerberos protocol.
 *
 * AuthorizationData ::= SEQUENCE OF AuthorizationDataEntry
 */
public class AuthorizationData implements Cloneable
{
	public AuthorizationDataEntry[] entry; // Authorization Elements.


	private AuthorizationData() {}

	public AuthorizationData(AuthorizationDataEntry[] new_entry)
	{
		entry = new_entry;
	}

	public AuthorizationData(AuthorizationDataEntry new_entry)
	{
		entry = new AuthorizationDataEntry[1];
		entry[0] = new_entry;
	}

	public Object clone()
	{
		AuthorizationData new_authorizationData = new AuthorizationData();
		if(entry != null)
		{
			new_authorizationData.entry =
                new AuthorizationDataEntry[entry.length];

			for (int i = 0; i < entry.length; i++)
			{
				new_authorizationData.entry[i] =
					(AuthorizationDataEntry) entry[i].clone();
			}
		}
		return new_authorizationData;
	}

	/**
	 * Constructs a AuthorizationData object.
	 * @param encoding a single DER-encoded value.
	 */
	public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException
	{
    	Vector seq = new Vector( );

		if (encoding.getTag() == DerValue.tag_Sequence)
    	while(encoding.getData().available() > 0)
		{
            seq.addElement(new AuthorizationDataEntry(encoding.getData().getDerValue()));
        }
		else throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        if(seq.size()>0)
		{
            entry = new AuthorizationDataEntry[seq.size()];
			seq.copyInto(entry);
        }
	}

	public byte[] asn1Encode() throws Asn1Exception, IOException
	{
		DerOutputStream temp = new DerOutputStream();
		DerValue[] der_entry = new DerValue[entry.length];
		for (int i = 0; i < entry.length; i++)
		{
			der_entry[i] = new DerValue(entry[i].asn1Encode());
		}
		temp.putSequence(der_entry);
		return temp.toByteArray();
	}

	/**
	 * Parses (unmarshalls) an AuthorizationData from a DER input stream.  This form
	 * parsing might be used when expanding a value which is part of
	 * a constructed sequence and uses explicitly tagged type.
	 *
	 * @exception Asn1Exception on error.
	 * @param data the Der input stream value, which contains one or more marshalled value.
	 * @param explicitTag tag number.
	 * @param optional indicate if this data field is optional
	 * @return an instance of AuthorizationData.
	 *
	 */
	public static AuthorizationData parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception, IOException
	{
		if(optional) if ((((byte)data.peekByte() & (byte)0x1F) != explicitTag)) return null;
		DerValue der = data.getDerValue();
		if (explicitTag != (der.getTag() & (byte)0x1F)) throw new Asn1Exception(Krb5.ASN1_BAD_ID);
       DerValue subDer = der.getData().getDerValue(); // seq tag

       return new AuthorizationData(subDer);
	}

	public void writeAuth(CCacheOutputStream cos) throws IOException
	{
		int num = entry.length;
		cos.write32(num);	// no. of authdata
		for(int i = 0; i < num; i++) entry[i].writeEntry (cos);

	}

	private static final String text;

	public String toString()
	{
		String tempStr = text;
		for(int i = 0; i < entry.length; i++)
		{
			tempStr = tempStr + entry[i].toString();
		}
		return tempStr;
	}


  static
  {
    // the text is stored XOR-masked with a five-byte key
    char[] key = {56, 59, 75, 18, 77};
    char[] work = "".toCharArray();
    for (int jj = 0; jj < work.length; jj++)
      work[jj] ^= key[jj % 5];
    text = new String(work).intern();
  }

  public int count()
  {
  	return entry.length;
  }

  public AuthorizationDataEntry item(int i)
  {
  	return (AuthorizationDataEntry)entry[i].clone();
  }
}
