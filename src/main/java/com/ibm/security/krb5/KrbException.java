/*
 * Carries a Kerberos failure as a numeric return code, an optional message and an optional
 * KRBError reply. The message comes from the exception resource bundle by key (with optional
 * format arguments), from a supplied I18NResource, from errorMessage's lookup of the return code,
 * or verbatim when literal is true. The protected constructors delegate to a public one and then
 * replace className. toString combines className with the code and message through the general
 * resource bundle. Equality and hashing look only at the return code and the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
   private static final long serialVersionUID = 2128533996461728859L;
   private int returnCode;
   private String message;
   private KRBError krbError = null;
   /**
    * Default label shown by toString; the protected constructors replace it only when they are
    * given a non-null name.
    */
   private String className = strings[0];
   private static final String[] strings;

   protected KrbException(String className, int returnCode) {
      this(returnCode);
      if (className != null) {
         this.className = className;
      }

   }

   protected KrbException(String className, String key, Object[] args) {
      this(key, args);
      if (className != null) {
         this.className = className;
      }

   }

   protected KrbException(String className, int returnCode, String key, Object[] args) {
      this(returnCode, key, args);
      if (className != null) {
         this.className = className;
      }

   }

   protected KrbException(String className, String message, boolean literal) {
      this(message, literal);
      if (className != null) {
         this.className = className;
      }

   }

   /**
    * A null key leaves message null and returnCode at 0; non-null args select the formatted lookup
    * instead of the plain one.
    */
   public KrbException(String key, Object[] args) {
      if (key != null) {
         PropertyResource resource = PropertyResource.getExceptionInstance();
         if (args != null) {
            this.message = resource.getFormattedString(key, args);
         } else {
            this.message = resource.getString(key);
         }
      }

   }

   public KrbException(int returnCode) {
      this.returnCode = returnCode;
      this.message = errorMessage(returnCode);
   }

   public KrbException(int returnCode, KRBError krbError) {
      this.returnCode = returnCode;
      this.message = errorMessage(returnCode);
      this.krbError = krbError;
   }

   public KrbException(int returnCode, String key, Object[] args) {
      this(key, args);
      this.returnCode = returnCode;
   }

   /**
    * When literal is false, message is used as a key into the exception bundle rather than as the
    * text itself.
    */
   public KrbException(int returnCode, String message, boolean literal) {
      if (literal) {
         this.message = message;
      } else {
         this.message = PropertyResource.getExceptionInstance().getString(message);
      }

      this.returnCode = returnCode;
   }

   public KrbException(String message, boolean literal) {
      if (literal) {
         this.message = message;
      } else {
         this.message = PropertyResource.getExceptionInstance().getString(message);
      }

   }

   /**
    * A message is set only when both key and resource are non-null; otherwise message stays null
    * and returnCode stays 0.
    */
   public KrbException(String key, Object[] args, I18NResource resource) {
      if (key != null && resource != null) {
         if (args != null) {
            this.message = resource.getFormattedString(key, args);
         } else {
            this.message = resource.getString(key);
         }

      }
   }

   public KrbException(int returnCode, String key, Object[] args, I18NResource resource) {
      this(key, args, resource);
      this.returnCode = returnCode;
   }

   /**
    * The return code's message is extended with a space and the detail; if errorMessage gave null,
    * StringBuffer appends the text "null" in its place, so a code with no key and detail "x"
    * yields "null x".
    */
   protected KrbException(String className, int returnCode, String detail) {
      this(returnCode);
      if (className != null) {
         this.className = className;
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(this.message);
      buffer.append(" ");
      buffer.append(detail);
      this.message = buffer.toString();
      this.returnCode = returnCode;
   }

   public int returnCode() {
      return this.returnCode;
   }

   /**
    * Repeats the lookup from the code on each call, so it can differ from getMessage when a key, a
    * resource or a literal message supplied the text.
    */
   public String returnCodeMessage() {
      return errorMessage(this.returnCode);
   }

   /**
    * Maps the code to a key via Krb5.getErrorMessageKey; a null key gives a null message rather
    * than a bundle lookup.
    */
   public static String errorMessage(int returnCode) {
      PropertyResource resource = PropertyResource.getExceptionInstance();
      String key = Krb5.getErrorMessageKey(returnCode);
      return key != null ? resource.getString(key) : null;
   }

   @Override
   public String toString() {
      PropertyResource resource = PropertyResource.getGeneralInstance();
      // Uses one of two format keys: one takes className, code and message, and the other, used
      // when message is null, takes only className and code.
      return this.message != null ? resource.getFormattedString(strings[1], new Object[]{this.className, new Integer(this.returnCode), this.message}) : resource.getFormattedString(strings[2], new Object[]{this.className, new Integer(this.returnCode)});
   }

   @Override
   public String getMessage() {
      return this.message;
   }

   public KRBError getError() {
      return this.krbError;
   }

   @Override
   public int hashCode() {
      // Applies the usual 17 and 37 scheme over returnCode and krbError only, matching equals;
      // message and className are ignored, so two exceptions with equal code and KRBError match
      // even with different texts.
      int result = 17;
      result = 37 * result + this.returnCode;
      if (this.krbError != null) {
         result = 37 * result + this.krbError.hashCode();
      }

      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof KrbException)) {
         return false;
      } else {
         KrbException other = (KrbException)obj;
         if (this.returnCode != other.returnCode) {
            return false;
         } else {
            // Two null KRBErrors count as equal; otherwise KRBError.equals decides.
            return this.krbError == null ? other.krbError == null : this.krbError.equals(other.krbError);
         }
      }
   }

   // Decodes the obfuscated string table.
   static {
      String[] encoded = new String[]{"", "", ""};
      String[] decoded = new String[encoded.length];
      // Applies the same position-modulo-5 XOR, here with 65, 100, 105, 124 and 65, then interns
      // each result into strings.
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int position = 0; position < chars.length; position++) {
            int xorKey;
            switch (position % 5) {
            case 0:
               xorKey = 65;
               break;
            case 1:
               xorKey = 100;
               break;
            case 2:
               xorKey = 105;
               break;
            case 3:
               xorKey = 124;
               break;
            default:
               xorKey = 65;
               break;
            }
            chars[position] = (char)(chars[position] ^ xorKey);
         }
         decoded[index] = new String(chars).intern();
      }
      strings = decoded;
   }
}
