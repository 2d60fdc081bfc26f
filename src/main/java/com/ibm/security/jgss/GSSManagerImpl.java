package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 *
 * Implements the API for <code>GSSManager</code>.  Implements <code>GSSManager</code> APIs
 * that manage an internal list of installed <code>MechanismFactory</code>
 * objects and creates GSS objects of this package.
 *
 * @see org.ietf.jgss.GSSManager
 * @see org.ietf.jgss.GSSName
 * @see org.ietf.jgss.GSSCredential
 * @see org.ietf.jgss.GSSContext
 * @see com.ibm.security.jgss.spi.MechanismFactory
 */
public class GSSManagerImpl extends GSSManager {

   private MechFactoryRegistry mechRegistry = null;

   private static final String strings[] = {
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars(""))
   };


   /**
    *  Mechanism type for the default mechanism, krb5
    */
   public static Oid MECH_TYPE_KRB5;

   /**
    *  Mechanism type for krb5RFC1510
    */
   public static Oid MECH_TYPE_KRB5_RFC1510;

   /**
    *  Mechanism type for spkm1
    */
   public static Oid MECH_TYPE_SPKM1;

   /**
    *  Mechanism type for spkm2
    */
   public static Oid MECH_TYPE_SPKM2;

   /**
    *  Mechanism type for SPNEGO
    */
   public static Oid MECH_TYPE_SPNEGO;

   static
      {
      try
         {
         MECH_TYPE_KRB5 = new Oid(GSSManagerImpl.strings[7]);
         MECH_TYPE_KRB5_RFC1510 = new Oid(GSSManagerImpl.strings[5]);
         MECH_TYPE_SPKM1 = new Oid(GSSManagerImpl.strings[6]);
         MECH_TYPE_SPKM2 = new Oid(GSSManagerImpl.strings[4]);
         MECH_TYPE_SPNEGO = new Oid(GSSManagerImpl.strings[8]);
         }
      catch (Exception e)
         {
         Debug debug = new Debug();
         debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(toChars("")) + e);
         }

      }

   /**
    * The property prefix for GSS properties.
    */
   public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

   public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
      GSS_PROVIDER_PROPERTY_PREFIX.length();


   /**
    * Constructs a GSSManagerImpl object for the given caller.
    *
    * @exception GSSException if the list of mechanism factories
    *  cannot be set up
    */
   public GSSManagerImpl(GSSCaller caller)
      throws GSSException
      {
      mechRegistry = new MechFactoryRegistry(caller);
      }

   public GSSManagerImpl()
      throws GSSException
      {
      mechRegistry = new MechFactoryRegistry(GSSCaller.CALLER_UNKNOWN);
      }

   /**
    * Returns an array of <code>Oid</code> objects and each of these
    * represents a mechanism that is usable through this implementation
    * of the GSSManager.
    * @return an array of mech Oids.
    */
   public Oid[] getMechs()
      {
      return mechRegistry.getMechs();
      }

   /**
    * Returns the mechanisms that support the specified name type.
    * The legacy host based service name type is treated as
    * <code>GSSName.NT_HOSTBASED_SERVICE</code>.
    * @param nameType The Oid of the name type for which the information
    *        is desired.
    * @return an array of Oids representing the mechanisms supporting
    *  the name type specified.
    */
   public Oid[] getMechsForName(Oid nameType)
      {
      if (nameType != null && nameType.equals(GSSNameImpl.legacyHostbasedServiceOid))
         nameType = GSSName.NT_HOSTBASED_SERVICE;
      return mechRegistry.getMechsForName(nameType);
      }

   /**
    * Returns the name types supported by the specified mechanism.
    * @param mech Oid for the mechanism for which the information
    *        is desired.
    * @return an array of Oids representing the nametypes for
    *  the mechanism specified.
    * @exception GSSException if the mechanism is not supported
    */
   public Oid[] getNamesForMech(Oid mech)
      throws GSSException
      {
      return mechRegistry.getNamesForMech(mech);
      }

   /**
    * Creates a <code>GSSNameImpl</code> to represent a name from
    * an input string and name type specified as an Oid.  The name is
    * canonicalized for the default mechanism.
    * @param name String representation of the name
    * @param nameType Oid for the namespace type of the name.
    * @return Object of type GSSNameImpl
    * @exception GSSException if the name cannot be created
    */

   public GSSName createName(String name, Oid nameType)
      throws GSSException
      {
      return new GSSNameImpl(this, name, nameType);
      }

   /**
    * Creates a <code>GSSNameImpl</code> to represent a name from an
    * input byte array and nametype specified as an Oid.  The name is
    * canonicalized for the default mechanism.
    * @param name a byte based representation of the name being input.
    * @param nameType Oid for the namespace type of the name.
    * @return Object of type GSSNameImpl
    * @exception GSSException if the name cannot be created
    */
   public GSSName createName(byte[] name, Oid nameType)
      throws GSSException
      {
      return new GSSNameImpl(this, name, nameType);
      }

   /**
    * Creates a <code>GSSNameImpl</code> to represent a name from an
    * input string and name type specified as an Oid, canonicalized
    * for the specified mechanism.
    * @param name String representation of the name
    * @param nameType Oid for the namespace type of the name.
    * @param mech Oid for the mechanism of the name.
    * @return Object of type GSSNameImpl
    * @exception GSSException if the name cannot be created
    */

   public GSSName createName(String name, Oid nameType, Oid mech)
      throws GSSException
      {
      return new GSSNameImpl(this, name, nameType, mech);
      }

   /**
    * Creates a <code>GSSNameImpl</code> to represent a name from an
    * input byte array and nametype and mechanism type specified as Oids.
    * @param name a byte based representation of the name being input.
    * @param nameType Oid for the namespace type of the name.
    * @param mech Oid for the mechanism of the name.
    * @return Object of type GSSNameImpl
    * @exception GSSException if the name cannot be created
    */
   public GSSName createName(byte[] name, Oid nameType, Oid mech)
      throws GSSException
      {
      return new GSSNameImpl(this, name, nameType, mech);
      }

   /**
    * Creates a credential for the default principal and returns a
    * <code>GSSCredentialImpl</code> representing this credential.
    * @param usage The intended usage of this credential. The usage
    * value is one of <code>INITIATE_ONLY</code>, <code>ACCEPT_ONLY</code>,
    * <code>INITIATE_AND_ACCEPT</code>
    * @return Object of type GSSCredentialImpl
    * @exception GSSException if the credential cannot be created
    * @see #createCredential(GSSName, int, Oid[], int)
    */

   public GSSCredential createCredential(int usage)
      throws GSSException
      {
      return new GSSCredentialImpl(this, usage);
      }

   /**
    * Returns a credential for a single underlying mechanism.
    * @param aName Name of the principal to acquire. Use <code>null</code>
    *  for the default principal.
    * @param lifetime The number of seconds that credentials should remain
    * valid.
    * @param mech Oid for the underlying mechanism
    * @param usage The intended usage of this credential. The usage
    * value is one of <code>INITIATE_ONLY</code>, <code>ACCEPT_ONLY</code>,
    * <code>INITIATE_AND_ACCEPT</code>
    * @return Object of type GSSCredentialImpl
    * @exception GSSException if the credential cannot be created
    */
   public GSSCredential createCredential(GSSName aName,
                                         int lifetime,
                                         Oid mech,
                                         int usage)
      throws GSSException
      {
      return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
      }

   /**
    * Returns a credential for a set of underlying mechanisms.
    * @param aName Name of the principal to acquire. Use <code>null</code>
    *  for the default principal.
    * @param lifetime The number of seconds that credentials should remain
    * valid.
    * @param mechs Oid's of the mechanisms for which the credential is
    * to be acquired.
    * @param usage The intended usage of this credential. The usage
    * value is one of <code>INITIATE_ONLY</code>, <code>ACCEPT_ONLY</code>,
    * <code>INITIATE_AND_ACCEPT</code>
    * @return Object of type GSSCredentialImpl
    * @exception GSSException if the credential cannot be created
    */

   public GSSCredential createCredential(GSSName aName,
                                         int lifetime,
                                         Oid mechs[],
                                         int usage)
      throws GSSException
      {
      return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
      }

   /**
    * Used by the context acceptor to create an instance of GSSContextImpl.
    * @param myCred <code>GSSCredential</code> for this context. Use
    *   <code>null</code> for the default credential.
    * @return an object of type GSSContextImpl
    * @exception GSSException if the context cannot be created
    */

   public GSSContext createContext(GSSCredential myCred)
      throws GSSException
      {
      return new GSSContextImpl(this, myCred);
      }

   /**
    * Creates an instance of GSSContextImpl whose state is obtained
    * from an exported context token.
    * @param interProcessToken token produced by export() method.
    * @return an object of type GSSContextImpl based on interProcessToken
    * @exception GSSException if the context cannot be created
    * @see org.ietf.jgss.GSSContext#export
    */

   public GSSContext createContext(byte[] interProcessToken)
      throws GSSException
      {
      return new GSSContextImpl(this, interProcessToken);
      }

   /**
    * Creates an instance of <code>GSSContextImpl</code>
    * to be used by a context initiator to establish a security context
    * with a peer.
    * @param peer name of target taking part in the security context.
    * @param mech Oid of the desired mechanism or null to indicate the
    *   default mechanism.
    * @param myCred <code>GSSCredential</code> for the context initiator or
    *    <code>null</code> for default initiator.
    * @param lifetime The requested lifetime, in seconds, for the context.
    *
    * @return an object of type GSSContextImpl
    * @exception GSSException if the context cannot be created
    */

   public GSSContext createContext(GSSName peer,
                                   Oid mech,
                                   GSSCredential myCred,
                                   int lifetime)
      throws GSSException
      {
      return new GSSContextImpl(this, peer, mech, myCred, lifetime);
      }

   /**
    * Adds a <code>Provider</code> implementation to the end of the
    * provider list.
    * @param p Provider implementation being registered
    * @param mech Oid for the underlying mechanism that is implemented
    *  by the provider
    * @exception GSSException if the provider cannot be added
    * @see #addProviderAtFront(Provider, Oid)
    */
   public void addProviderAtEnd(Provider p, Oid mech)
      throws GSSException
      {
      mechRegistry.addProviderAtEnd(p, mech);
      }

   /**
    * Adds a <code>Provider</code> implementation to the front of the
    * provider list.
    * @param p Provider implementation being registered
    * @param mech Oid for the underlying mechanism that is implemented
    *  by the provider
    * @exception GSSException if the provider cannot be added
    * @see #addProviderAtEnd(Provider, Oid)
    */
   public void addProviderAtFront(Provider p, Oid mech)
      throws GSSException
      {
      mechRegistry.addProviderAtFront(p, mech);
      }

    /**
    * Returns the property value indicating whether to only use subject credentials
    *
    * @return   true if the property is not set or only subject credentials are used,
    *           otherwise false
    */
   public static boolean useSubjectCredsOnly() {
      String jaasProp =
         (String)
         AccessController.
         doPrivileged(new UseSubjectCredsOnlyAction());
      if (jaasProp == null)
         return true;
      return new Boolean(jaasProp).booleanValue();
      }

   static final Oid getKrb5MechType()
      {
      return MECH_TYPE_KRB5;
      }

   MechanismFactory getMechanismFactory(Oid mech)
      {
      return mechRegistry.getMechFactory(mech);
      }

   GSSNameSpi createNameSpi(String name, Oid nameType, Oid mech)
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[3],
                                         new String[]{mech.toString()}
                                         );
      return factory.getNameElement(name, nameType);
      }

   GSSNameSpi createNameSpiFromBytes(byte[] name, Oid nameType, Oid mech)
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[3],
                                         new String[]{mech.toString()}
                                         );
      return factory.getNameElement(name, nameType);
      }

   public GSSCredentialSpi createMechCredential(GSSNameSpi name,
                                                int initLifetime,
                                                int acceptLifetime,
                                                int usage,
                                                Oid mech
                                                )
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[2],
                                         new String[]{mech.toString()}
                                         );
      return factory.getCredentialElement(name,
                                          initLifetime,
                                          acceptLifetime,
                                          usage);
      }

   public GSSContextSpi createMechContext(GSSNameSpi peer,
                                          GSSCredentialSpi mechCred,
                                          int lifetime,
                                          Oid mech
                                          )
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[0],
                                         new String[]{mech.toString()}
                                         );
      return factory.getMechanismContext(peer, mechCred, lifetime);
      }

   public GSSContextSpi createMechContext(GSSCredentialSpi mechCred,
                                          Oid mech
                                          )
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[0],
                                         new String[]{mech.toString()}
                                         );
      return factory.getMechanismContext(mechCred);
      }

   public GSSContextSpi createMechContext(GSSCredentialSpi mechCred,
                                          Oid mech,
                                          GSSContext thisContext
                                          )
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[0],
                                         new String[]{mech.toString()}
                                         );
      return factory.getMechanismContext(mechCred, thisContext);
      }

   public GSSContextSpi createMechContext(byte[] exportedContext,
                                          Oid mech
                                          )
      throws GSSException
      {
      MechanismFactory factory = getMechanismFactory(mech);
      if (factory == null)
         I18NException.throwGSSException(GSSException.BAD_MECH,
                                         0,
                                         strings[0],
                                         new String[]{mech.toString()}
                                         );
      return factory.getMechanismContext(exportedContext);
      }

   /**
    * Wraps the input GSSNameSpi element in a GSSNameImpl object.
    * @param        element GSSNameSpi to be wrapped in a GSSNameImpl
    * @return       GSSNameImpl representing the data from the inputElement.
    * @exception    GSSException if the name cannot be created
    */
   public GSSNameImpl createName(GSSNameSpi element)
      throws GSSException
      {
      return new GSSNameImpl(this, element);
      }

   GSSCredentialImpl wrapCredential(GSSCredentialSpi element)
      throws GSSException
      {
      return new GSSCredentialImpl(this, element);
      }


    /**
     *  Returns a boolean stating whether to use all credentials in the accepting case.
     *
     *  @return       true if the property is set to the enabling value
     *                (case-insensitive), otherwise false
     */
     public static boolean useAllCreds()
     {
         String allCreds =
             (String)
             AccessController.
             doPrivileged(new UseAllCredsAction());
         return (allCreds != null) && (strings[1].equalsIgnoreCase(allCreds));
     }

   // Turns an encoded literal into characters; a one-character literal
   // carries an extra mask on that character.
   private static char[] toChars(String s)
      {
      char[] chars = s.toCharArray();
      if (chars.length == 1)
         chars[0] ^= 2;
      return chars;
      }

   // Decodes the characters with a repeating five-value XOR key.
   private static String decode(char[] chars)
      {
      for (int i = 0; i < chars.length; i++)
         {
         int key;
         switch (i % 5)
            {
            case 0:
               key = 85;
               break;
            case 1:
               key = 92;
               break;
            case 2:
               key = 14;
               break;
            case 3:
               key = 21;
               break;
            default:
               key = 2;
               break;
            }
         chars[i] = (char) (chars[i] ^ key);
         }
      return new String(chars).intern();
      }

}
