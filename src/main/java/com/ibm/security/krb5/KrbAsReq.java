/*
 * Builds a Kerberos AS request from the caller's options, principals, times and addresses. It
 * fills in defaults and rejects some option bits before anything is encoded. The constructor does
 * all the work and stores the resulting ASReq, which encodeAsReq and getAsReq then expose to
 * package callers. The static initializer fills strings before any constructor can run.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {
   /**
    * Assigned only at the end of a constructor that otherwise throws, so it is non-null in every
    * constructed instance.
    */
   private ASReq asReq;

   public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName client, PrincipalName server, KerberosTime from, KerberosTime till, KerberosTime rtime, int[] eTypes, HostAddresses addresses) throws KrbException, IOException {
      Krb5Debug debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[5]);
      if (options == null) {
         options = new KDCOptions();
      }

      // If any of option bits 2, 4, 28, 30 or 31 is set, control goes to the else branch, which
      // logs which of them were set and throws KrbException(101) without building a request.
      if (!options.get(2) && !options.get(4) && !options.get(28) && !options.get(30) && !options.get(31)) {
         // from is kept only when option bit 6 is set, and rtime below only when bit 8 is set;
         // otherwise null is passed for them to KDCReqBody.
         if (!options.get(6) && from != null) {
            from = null;
         }

         if (!options.get(8) && rtime != null) {
            rtime = null;
         }

         PAData[] paData = null;
         // With a key, a PAEncTSEnc built with no arguments is ASN.1-encoded, encrypted under the
         // key with usage 1 and sent as a single PAData of type 2; without a key paData stays null
         // and the request carries no preauthentication data.
         if (key != null) {
            debug.out(Krb5Debug.AS, strings[2]);
            PAEncTSEnc timestamp = new PAEncTSEnc();
            byte[] encodedTimestamp = timestamp.asn1Encode();
            EncryptedData encryptedTimestamp = new EncryptedData(key, encodedTimestamp, 1);
            paData = new PAData[1];
            paData[0] = new PAData(2, encryptedTimestamp.asn1Encode());
         }

         if (client.getRealm() == null) {
            throw new RealmException(Krb5.REALM_NULL, strings[7]);
         } else {
            debug.out(Krb5Debug.AS, strings[6]);
            HostAddresses hostAddresses = addresses;
            // Local addresses are filled in only when the caller gave none and the configuration
            // enables addresses; otherwise a null argument stays null.
            if (addresses == null && Config.getInstance().useAddresses()) {
               hostAddresses = HostAddresses.getLocalAddresses();
            }

            PrincipalName serverName = server;
            // A missing server becomes a KRB_NT_SRV_INST principal whose name is a fixed prefix
            // joined to the client's realm string.
            if (server == null) {
               serverName = new PrincipalName(strings[0] + client.getRealmString(), PrincipalName.KRB_NT_SRV_INST);
            }

            KerberosTime tillTime = till;
            // A missing end time is replaced by KerberosTime(0L) rather than passed on as null.
            if (till == null) {
               tillTime = new KerberosTime(0L);
            }

            // Nonce.value() is taken afresh for each request, and the client's realm is also
            // passed as the request realm.
            KDCReqBody body = new KDCReqBody(options, client, client.getRealm(), serverName, from, tillTime, rtime, Nonce.value(), eTypes, hostAddresses, null, null);
            this.asReq = new ASReq(paData, body);
         }
      } else {
         debug.out(Krb5Debug.AS, strings[8] + (options.get(2) ? strings[1] : "") + (options.get(4) ? strings[4] : "") + (options.get(28) ? strings[9] : "") + (options.get(30) ? strings[11] : "") + (options.get(31) ? strings[3] : ""));
         throw new KrbException(101);
      }
   }

   byte[] encodeAsReq() throws IOException, Asn1Exception {
      return this.asReq.asn1Encode();
   }

   ASReq getAsReq() {
      return this.asReq;
   }

   private static final String[] strings;

   // Decodes the obfuscated string table.
   static {
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
      String[] decoded = new String[encoded.length];
      // Each character is XORed with one of five values chosen by its position modulo 5 (61, 68,
      // 120, 87, 51 for remainders 0 to 4), so position 7 uses 120; each result is interned.
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int position = 0; position < chars.length; position++) {
            int xorKey;
            switch (position % 5) {
            case 0:
               xorKey = 61;
               break;
            case 1:
               xorKey = 68;
               break;
            case 2:
               xorKey = 120;
               break;
            case 3:
               xorKey = 87;
               break;
            default:
               xorKey = 51;
               break;
            }
            chars[position] = (char)(chars[position] ^ xorKey);
         }
         decoded[index] = new String(chars).intern();
      }
      strings = decoded;
   }
}
