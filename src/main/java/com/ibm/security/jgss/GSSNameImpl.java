package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl implements GSSName {
    static byte[] exportHeader = {(byte) 0x04,
                                  (byte) 0x01};
    private String name = null;
    private Oid nameType = null;
    private Oid defaultMech = GSSManagerImpl.getKrb5MechType();
    private GSSNameSpi nameElement = null;
    private GSSManagerImpl manager = null;
    private Hashtable mechNames = new Hashtable(4);
    private static Charset charset;
    private Debug debug = new Debug();
    public static Oid NT_HOSTBASED_SERVICE_RFC2743;
    final static Oid legacyHostbasedServiceOid;
    private static final String strings[] = 
        {decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars(""))};

    GSSNameImpl(GSSManagerImpl mgr, String name, Oid nameType) throws GSSException
    {
        this(mgr, name, nameType, null);
    }

    GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nameType) throws GSSException
    {
        this(mgr, name, nameType, null);
    }

    /**
     * Constructs a GSSName from the input string.
     * @param        mgr The manager for this name
     * @param        name The string  to be imported as the gss name.
     * @param        nameType The name type of the string to be imported.
     * @param        mech The MechType , Oid for this name
     * @exception    GSSException containing the following major error codes:
     *    BAD_NAME, BAD_NAMETYPE, BAD_MECH, FAILURE
     * @see org.ietf.jgss.GSSName
     * @see com.ibm.security.jgss.GSSNameImpl
     */

    GSSNameImpl(GSSManagerImpl mgr, String name, Oid nameType, Oid mech)
        throws GSSException
    {
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[2]);
        }

        if (legacyHostbasedServiceOid.equals(nameType))
            nameType = GSSName.NT_HOSTBASED_SERVICE;

        this.nameType = nameType;
        manager = mgr;
        this.name = name;
        canonicalize(mech == null ? defaultMech : mech);

    }

    /**
     * Constructs a GSSName from the input byte array.
     * @param        mgr The manager for this name
     * @param        name The byte array to be imported.
     * @param        nameType The name type of the array to be imported.
     * @param        mech The MechType , Oid for this name
     * @exception    GSSException containing the following major error codes:
     *    BAD_NAME, BAD_NAMETYPE, BAD_MECH, FAILURE
     * @see org.ietf.jgss.GSSName
     * @see com.ibm.security.jgss.GSSNameImpl
     */


    GSSNameImpl(GSSManagerImpl mgr, byte[] name, Oid nameType, Oid mech)
        throws GSSException
    {
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[2]);
        }

        if (legacyHostbasedServiceOid.equals(nameType))
            nameType = GSSName.NT_HOSTBASED_SERVICE;

        this.nameType = nameType;
        manager = mgr;
        if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME))
            {
                GSSNameSpi element = importExportName(name);
                Oid elemMech = element.getMechanism();
                this.name = element.toString();
                mechNames.put(elemMech, element);
                nameElement = element;
            }
        else {
            // choose the charset used to decode the name bytes
            if (com.ibm.security.krb5.internal.util.GeneralString.getAltCharset()) {
                charset = Charset.forName(strings[0]);
            }
            else {
                charset = Charset.forName(strings[1]);
            }
        try {
            this.name = new String(name, charset);
        } catch (Exception e) {
            this.name = new String(name);
        }

        }
        canonicalize(mech == null ? defaultMech : mech);

    }

    /**
     * Compares two GSSNames for equality.
     * @param        name GSSName to be compared with
     * @return       true if they are for the same entity, false otherwise.
     * @exception    GSSException with major codes of BAD_NAMETYPE, BAD_NAME, FAILURE
     * @see org.ietf.jgss.GSSName
     */

    public boolean equals(GSSName name)
        throws GSSException
    {
        if (this == name) return true;
        if (name == null) return false;
        if (isAnonymous() || name.isAnonymous())
            return false;
        GSSName canonicalName = name.canonicalize(defaultMech);
        canonicalize(defaultMech);
        String leftHashKey = hashKey();
        return canonicalName instanceof GSSNameImpl
            && leftHashKey.equals(((GSSNameImpl) canonicalName).hashKey());
    }

    /**
     * Compare two GSSNames for equality.
     * @param        another A GSSName to be compared with
     * @return       true if they are for the same entity, false otherwise
     * @see org.ietf.jgss.GSSName
     * @see #equals(GSSName)
     */

    public boolean equals(Object another)
    {
        boolean isEqual = false;
        try {
            isEqual = equals((GSSName) another);
        } catch (Exception ex) {
            isEqual = false;
        }
        return isEqual;
    }

    public int hashCode()
    {
        return hashKey().hashCode();
    }

    private String hashKey()
    {
        int len = mechNames.size();
        String hashKey = "";
        if (len > 0) {
            hashKey += len + "";
            String[] names = null;
            Vector nameVec = new Vector(len);
            for (Enumeration e = mechNames.elements(); e.hasMoreElements();) {
                GSSNameSpi element = (GSSNameSpi) e.nextElement();
                nameVec.add(element.getMechanism() + "" +
                            element.toString());
            }
            names = (String[]) nameVec.toArray(new String[0]);
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++)
                hashKey += "" + names[i];
        } else if (nameType != null) {
            hashKey = hashKey + "" + name;
        } else
         {
            hashKey = hashKey + "" + name;
         }
        return hashKey;
    }

    /**
     * Creates a name object for the given mechanism, creating and
     * caching the mechanism element if it does not exist yet.
     * @param        mech Oid of the desired mechanism
     * @return       Object representing the inputElement using the input mechanism.
     * @exception    GSSException containing the following major error codes:
     *    BAD_NAMETYPE, BAD_MECH, FAILURE
     * @see org.ietf.jgss.GSSName
     */

    public GSSName canonicalize(Oid mech) throws GSSException
    {
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                                            strings[6]);
        }
        GSSNameSpi element = (GSSNameSpi) mechNames.get(mech);
        if (element == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);
            element = createMechName(name, nameType, mech);
            mechNames.put(mech, element);
            nameElement = element;
        }
        return new GSSNameImpl(manager, element);
    }

    /**
     * Exports a mechanism name in a specified name format.
     * This routine requires an MN.
     * @return       An byte array representing a mechanism name that has
     *    been exported in the NT_EXPORT_NAME name format.
     * @exception    GSSException containing the following major error codes:
     *    NAME_NOT_MN, BAD_NAME
     * @see org.ietf.jgss.GSSName
     */

    public byte[] export() throws GSSException
    {
        if (!isMN()) {
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0,
                                            strings[8]);
        }
        try {
            GSSNameSpi element = (GSSNameSpi) mechNames.elements().
                nextElement();
            byte[] mechData = element.getMechanism().getDER();
            byte[] name = element.export();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(exportHeader, 0, exportHeader.length);
            output.write((mechData.length >>> 8) & 0xFF);
            output.write((mechData.length >>> 0) & 0xFF);
            output.write(mechData, 0, mechData.length);
            output.write((name.length >>> 24) & 0xFF);
            output.write((name.length >>> 16) & 0xFF);
            output.write((name.length >>> 8) & 0xFF);
            output.write((name.length >>> 0) & 0xFF);
            output.write(name, 0, name.length);
            return output.toByteArray();

        } catch (Exception ex) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[9], new String[]{ex.
                                                                     toString
                                                                     ()});
        }
        return null;
    }

    /**
     * Returns a printable representation of this name.
     * @return The name as a string.
     * @see org.ietf.jgss.GSSName
     */
    public String toString()
    {
        return nameElement != null ? nameElement.toString() : name;
    }

    /**
     * Returns the Oid describing the type of the name as a string.
     * @return Oid for the string name type.
     * @exception    GSSException BAD_NAMETYPE, BAD_NAME, FAILURE
     * @see org.ietf.jgss.GSSName
     */

    public Oid getStringNameType() throws GSSException
    {
        return nameElement != null ? nameElement.getStringNameType() :
            nameType;
    }

    /**
     * Tests if this is an anonymous name.
     * @return true if this is an anonymous name, false otherwise
     * @see org.ietf.jgss.GSSName
     */

    public boolean isAnonymous()
    {
        if (nameType != null) {
            return nameType.equals(NT_ANONYMOUS);
        }
        return nameElement != null ? nameElement.isAnonymousName() : false;
    }

    public boolean isMN()
    {
        return mechNames.size() == 1;
    }

    /**
     * Returns the mechanism specific representation of the name
     * held for the given mechanism.
     * @return GSSNameSpi representing the mechanism specific
     * interpretation of the name, or null if there is none.
     * @see com.ibm.security.jgss.spi.GSSNameSpi
     */

    public GSSNameSpi getMechName(Oid mech)
    {
        return (GSSNameSpi) mechNames.get(mech);
    }

    private GSSNameSpi importExportName(byte[] exportedName)
        throws GSSException
    {
        int pos = 0;
        if (exportedName.length < 2) {
            I18NException.throwGSSException(
                GSSException.BAD_NAME, 0, strings[5],
                new Integer[]{new Integer(exportedName.length)});
        }
        if (exportedName[pos] != exportHeader[0] ||
            exportedName[pos + 1] != exportHeader[1]) {
            String foundOne = "";
            foundOne += Integer.toHexString(exportedName[pos]) + "";
            foundOne += Integer.toHexString(exportedName[pos + 1]) + "";
            String expected = "";
            expected += Integer.toHexString(exportHeader[0]) + "";
            expected += Integer.toHexString(exportHeader[1]) + "";
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[4],
                                            new String[]{foundOne, expected});
        }
        pos = 2;
        if (exportedName.length < pos + 2) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[5],
                                            new Integer[]{new Integer(exportedName.
                length)});
        }
        int mechLen = ( (exportedName[pos] << 8) & 0xFF00) +
            ( (exportedName[pos + 1] << 0) & 0x00FF);
        pos += 2;
        if (exportedName.length < pos + mechLen) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[5],
                                            new Integer[]{new Integer(exportedName.
                length)});
        }
        byte mechBytes[] = new byte[mechLen];
        System.arraycopy(exportedName, pos, mechBytes, 0, mechBytes.length);
        pos += mechLen;
        Oid mech = new Oid(mechBytes);
        if (mech == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                                            strings[3]);
        }
        // get the length of the name
        if (exportedName.length < pos + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[5],
                                            new Integer[]{new Integer(exportedName.
                length)});
        }
        int nameLen = ( (exportedName[pos] << 24) & 0xFF000000) +
            ( (exportedName[pos + 1] << 16) & 0x00FF0000) +
            ( (exportedName[pos + 2] << 8) & 0x0000FF00) +
            ( (exportedName[pos + 3] << 0) & 0x000000FF);
        pos += 4;
        if (nameLen < 0 || exportedName.length < pos + nameLen) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0,
                                            strings[5],
                                            new Integer[]{new Integer(exportedName.
                length)});
        }
        byte[] namebytes = new byte[nameLen];
        System.arraycopy(exportedName, pos, namebytes, 0, nameLen);
        return importMechName(namebytes, mech);
    }

    private GSSNameSpi importMechName(byte nameBytes[], Oid mech)
        throws GSSException
    {
        return manager.createNameSpiFromBytes(nameBytes, GSSName.NT_EXPORT_NAME,
                                              mech);
    }

    private GSSNameSpi createMechName(String name, Oid nameType, Oid mech)
        throws GSSException
    {
        return manager.createNameSpi(name, nameType, mech);
    }

    GSSNameImpl(GSSManagerImpl mgr, GSSNameSpi element)
    {
        this.manager = mgr;
        Oid elemMech = element.getMechanism();
        mechNames.put(elemMech, element);
        nameElement = element;
        nameType = element.getStringNameType();
        name = element.toString();
    }

    static {
        charset = Charset.forName(strings[1]);
        try {
        NT_HOSTBASED_SERVICE_RFC2743 = new Oid(strings[11]);
        } catch (Exception e) {
            Debug debug = new Debug();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decode(toChars("")) + e);
        }
        Oid o = null;
        try { o=new Oid(strings[10]); } catch(Exception e){};
        legacyHostbasedServiceOid=o;
    }

    // Turns an encoded literal into characters; a one-character literal
    // carries an extra mask on that character.
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x1e;
        return chars;
    }

    // Decodes the characters with a repeating five-value XOR key.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
