/*
 * Command-line tool that lists, adds, deletes or copies Kerberos keytab entries. main turns the
 * arguments into instance fields through parseArgs, opens the keytab the chosen mode needs into
 * the keyTab field, and then hands control to one action method; copyEntries opens its own source
 * and target keytabs instead. Every message and most literals are taken from the encodedStrings
 * table, usually as keys for PropertyResource lookups. Failures end the process through
 * System.exit: status 0 after usage or missing-file messages, 1 when a keytab or principal
 * operation fails, and -1 from exitWithError.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Ktab {
   /**
    * Action selector; parseArgs sets it to 'a', 'd', 'l' or 'm', and it keeps the char default
    * when no mode option is given, which sends main's dispatch to its usage branch.
    */
   char mode;
   String keyTabName;
   String sourceKeyTabName;
   String principalName;
   String password;
   KeyTab keyTab;
   /**
    * Stays -1 unless -n supplies a non-negative version; passed unchanged to KeyTab.addEntry.
    */
   int keyVersion = -1;
   boolean showEncType;
   boolean showTimestamp;
   boolean noPrompt = false;
   boolean randomKey = false;
   /**
    * parseArgs accepts only values above zero, so -1 remains only when -e was not given in delete
    * mode.
    */
   int deleteEncType = -1;
   /**
    * Set to -1 by the keyword in entry 43 or by default, to -2 by the keyword in entry 36, and
    * otherwise to a parsed non-negative number.
    */
   int deleteKeyVersion = -1;
   private static final String[] encodedStrings;

   static {
      // Fifty entries, read by fixed index throughout the class; the loop below rewrites each
      // entry in place before the table is published.
      String[] strings = {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", ""
      };

      for (int index = 0; index < strings.length; ++index) {
         char[] chars = strings[index].toCharArray();
         int length = chars.length;
         int position = 0;

         // XOR with a five-value rotating key
         while (position < length) {
            int key;
            // The key depends only on the character's position within its own string, so each
            // string starts again at key 96; position 7 gives 7 % 5 = 2 and key 27.
            switch (position % 5) {
            case 0:
               key = 96;
               break;
            case 1:
               key = 35;
               break;
            case 2:
               key = 27;
               break;
            case 3:
               key = 93;
               break;
            default:
               key = 85;
            }

            chars[position] = (char) (chars[position] ^ key);
            ++position;
         }

         // Interning the result lets equal entries share one String instance.
         strings[index] = (new String(chars)).intern();
      }

      encodedStrings = strings;
   }

   public static void main(String[] args) {
      Ktab ktab = new Ktab();
      // A lone argument matching entry 23, ignoring case, prints usage and exits before anything
      // else is parsed or opened.
      if (args.length == 1 && args[0].equalsIgnoreCase(encodedStrings[23])) {
         ktab.printUsage();
         System.exit(0);
      } else if (args != null && args.length != 0) {
         ktab.parseArgs(args);
      } else {
         // With no arguments the tool lists the default keytab.
         ktab.mode = 'l';
      }

      PropertyResource resource = PropertyResource.getGeneralInstance();

      try {
         // Copy mode needs both files on disk; parseArgs always sets both names for this mode or
         // exits, so neither File constructor sees null.
         if (ktab.mode == 'm' && !(new File(ktab.sourceKeyTabName)).exists()) {
            System.out.println(resource.getFormattedString(encodedStrings[22], new String[]{ktab.sourceKeyTabName}));
            System.exit(0);
         } else if (ktab.mode == 'm' && !(new File(ktab.keyTabName)).exists()) {
            System.out.println(resource.getFormattedString(encodedStrings[22], new String[]{ktab.keyTabName}));
            System.exit(0);
         } else if (ktab.keyTabName == null) {
            // No -k option: the default keytab is used, and only add mode may create it when none
            // is found.
            ktab.keyTab = KeyTab.getInstance();
            if (ktab.keyTab == null) {
               if (ktab.mode == 'a') {
                  ktab.keyTab = KeyTab.create();
               } else {
                  System.out.println(resource.getString(encodedStrings[25]));
                  System.exit(0);
               }
            }
         } else if (ktab.mode != 'a' && !(new File(ktab.keyTabName)).exists()) {
            System.out.println(resource.getFormattedString(encodedStrings[22], new String[]{ktab.keyTabName}));
            System.exit(0);
         } else {
            ktab.keyTab = KeyTab.getInstance(ktab.keyTabName);
         }
      } catch (RealmException e) {
         System.out.println(resource.getFormattedString(encodedStrings[24], new String[]{e.toString()}));
         System.exit(1);
      } catch (IOException e) {
         System.out.println(resource.getFormattedString(encodedStrings[24], new String[]{e.toString()}));
         System.exit(1);
      }

      // A mode left unset, for example by giving only "-k name", passes the checks above and ends
      // in the usage branch here.
      switch(ktab.mode) {
      case 'a':
         ktab.addPrincipal();
         break;
      case 'd':
         ktab.deleteEntries();
         break;
      case 'l':
         ktab.listEntries();
         break;
      case 'm':
         ktab.copyEntries();
         break;
      default:
         ktab.printUsage();
         System.exit(0);
      }

   }

   void parseArgs(String[] args) {
      PropertyResource resource = PropertyResource.getGeneralInstance();

      for(int index = 0; index < args.length; ++index) {
         Character option;
         // A two-character argument that passes the prefix check is an option whose letter is its
         // second character; anything else yields null and is handled by the branches below.
         if (args[index].length() == 2 && args[index].startsWith("")) {
            option = new Character(args[index].charAt(1));
         } else {
            option = null;
         }

         // The random-key flag is matched on the whole argument, lowercased with Locale.US so the
         // result does not depend on the default locale.
         if (args[index].startsWith("") && args[index].toLowerCase(Locale.US).equals(encodedStrings[45])) {
            this.randomKey = true;
         } else if (option != null) {
            switch(option) {
            case 'A':
            case 'a':
               this.mode = 'a';
               ++index;
               // The principal is required right after -a; a following argument is taken as the
               // password only if it passes the prefix check, otherwise password stays null and
               // addPrincipal prompts for it.
               if (index < args.length && !args[index].startsWith("")) {
                  this.principalName = args[index];
               } else {
                  System.out.println(resource.getString(encodedStrings[39]));
                  this.printUsage();
                  System.exit(0);
               }

               if (index + 1 < args.length && !args[index + 1].startsWith("")) {
                  this.password = args[index + 1];
                  ++index;
               } else {
                  this.password = null;
               }
               break;
            case 'D':
            case 'd':
               this.mode = 'd';
               ++index;
               if (index < args.length && !args[index].startsWith("")) {
                  this.principalName = args[index];
               } else {
                  System.out.println(resource.getString(encodedStrings[48]));
                  this.printUsage();
                  System.exit(0);
               }
               break;
            case 'F':
            case 'f':
               this.noPrompt = true;
               // Continuing the loop behaves like break here, since no code follows the switch
               // inside the loop body.
               continue;
            case 'K':
            case 'k':
               ++index;
               if (index < args.length && !args[index].startsWith("")) {
                  // A five-character prefix equal to entry 47, ignoring case, is cut off and the
                  // rest is kept as the file name.
                  if (args[index].length() >= 5 && args[index].substring(0, 5).equalsIgnoreCase(encodedStrings[47])) {
                     this.keyTabName = args[index].substring(5);
                  } else {
                     this.keyTabName = args[index];
                  }
               } else {
                  System.out.println(resource.getString(encodedStrings[42]));
                  this.printUsage();
                  System.exit(0);
               }
               break;
            case 'L':
            case 'l':
               this.mode = 'l';
               break;
            case 'M':
            case 'm':
               this.mode = 'm';
               ++index;
               // Copy mode consumes two following arguments, source then target, each with the
               // same prefix stripping as -k; a missing source reports entry 42, a missing target
               // entry 38.
               if (index < args.length && !args[index].startsWith("")) {
                  if (args[index].length() >= 5 && args[index].substring(0, 5).equalsIgnoreCase(encodedStrings[47])) {
                     this.sourceKeyTabName = args[index].substring(5);
                  } else {
                     this.sourceKeyTabName = args[index];
                  }

                  System.out.println(encodedStrings[44] + this.sourceKeyTabName);
                  ++index;
                  if (index < args.length && !args[index].startsWith("")) {
                     if (args[index].length() >= 5 && args[index].substring(0, 5).equalsIgnoreCase(encodedStrings[47])) {
                        this.keyTabName = args[index].substring(5);
                     } else {
                        this.keyTabName = args[index];
                     }

                     System.out.println(encodedStrings[46] + this.keyTabName);
                  } else {
                     System.out.println(resource.getString(encodedStrings[38]));
                     this.printUsage();
                     System.exit(0);
                  }
               } else {
                  System.out.println(resource.getString(encodedStrings[42]));
                  this.printUsage();
                  System.exit(0);
               }
               continue;
            // Only lowercase e, n and t are handled, so their uppercase forms reach the usage
            // branch.
            case 'e':
               // The meaning of -e depends on the mode already parsed, so it must follow -l or -d;
               // "-e -d name" fails here because the mode is still unset when -e is read.
               if (this.mode == 'l') {
                  this.showEncType = true;
                  continue;
               }

               if (this.mode == 'd') {
                  ++index;
                  if (index >= args.length || args[index].startsWith("")) {
                     this.exitWithError(encodedStrings[40], (String[])null);
                  }

                  try {
                     this.deleteEncType = Integer.parseInt(args[index]);
                     // Zero and negative types are turned into the same error as non-numeric text.
                     if (this.deleteEncType <= 0) {
                        throw new NumberFormatException();
                     }
                  } catch (NumberFormatException e) {
                     this.exitWithError(encodedStrings[37], new String[]{args[index]});
                  }
               } else {
                  this.exitWithError(encodedStrings[49], new String[]{args[index], String.valueOf(this.mode)});
               }
               break;
            case 'n':
               ++index;
               if (index >= args.length || args[index].startsWith("")) {
                  this.exitWithError(encodedStrings[35], (String[])null);
               }

               try {
                  this.keyVersion = Integer.parseInt(args[index]);
                  // A negative key version is rejected the same way as text that does not parse.
                  if (this.keyVersion < 0) {
                     throw new NumberFormatException();
                  }
               } catch (NumberFormatException e) {
                  this.exitWithError(encodedStrings[41], new String[]{args[index]});
               }
               break;
            case 't':
               this.showTimestamp = true;
               break;
            default:
               this.printUsage();
               System.exit(0);
            }
         } else if (this.mode == 'd') {
            if (args[index].equalsIgnoreCase(encodedStrings[43])) {
               this.deleteKeyVersion = -1;
            } else if (args[index].equalsIgnoreCase(encodedStrings[36])) {
               this.deleteKeyVersion = -2;
            } else {
               try {
                  this.deleteKeyVersion = Integer.parseInt(args[index]);
                  if (this.deleteKeyVersion < 0) {
                     throw new NumberFormatException();
                  }
               } catch (NumberFormatException e) {
                  this.exitWithError(encodedStrings[41], new String[]{args[index]});
               }
            }
         }
      }

   }

   /**
    * Builds the principal, takes the password from the command line or from standard input, adds
    * the entry to the already opened keytab and writes it back.
    */
   void addPrincipal() {
      PrincipalName name = null;
      PropertyResource resource = PropertyResource.getGeneralInstance();

      try {
         name = new PrincipalName(this.principalName);
         if (name.getRealm() == null) {
            // A principal given without a realm gets the default realm from the Kerberos
            // configuration.
            name.setRealm(Config.getInstance().getDefaultRealm());
         }
      } catch (KrbException e) {
         System.out.println(resource.getFormattedString(encodedStrings[1], new String[]{this.principalName}));
         System.exit(1);
      }

      if (this.password == null) {
         try {
            System.out.println(resource.getFormattedString(encodedStrings[3], new String[]{name.toString()}));
            System.out.flush();
            // A null result from the reader leaves the password empty rather than null, so
            // addEntry always receives a string.
            char[] chars = Password.readPassword(System.in);
            this.password = "";
            if (chars != null) {
               this.password = new String(chars);
            }
         } catch (IOException e) {
            System.out.println(resource.getString(encodedStrings[0]));
            System.exit(1);
         }
      }

      try {
         this.keyTab.addEntry(name, this.password, this.keyVersion, this.randomKey);
         this.password = "";
         // addEntry changes only the in-memory keytab; save writes it out, and a failure in either
         // step exits with status 1 after printing the stack trace.
         this.keyTab.save();
         System.out.println(resource.getString(encodedStrings[4]));
         System.out.println(resource.getFormattedString(encodedStrings[2], new String[]{this.principalName}));
      } catch (KrbException e) {
         e.printStackTrace();
         System.out.println(resource.getFormattedString(encodedStrings[1], new String[]{this.principalName}));
         System.exit(1);
      } catch (IOException e) {
         e.printStackTrace();
         System.out.println(resource.getFormattedString(encodedStrings[1], new String[]{this.principalName}));
         System.exit(1);
      }

   }

   /**
    * Prints the keytab name, then a table with one header row and one row per entry; its columns
    * are key version, an optional timestamp, and the service principal with its encryption type
    * appended when -e was given.
    */
   void listEntries() {
      PropertyResource resource = PropertyResource.getGeneralInstance();
      System.out.println(resource.getString(encodedStrings[29]) + " " + this.keyTab.tabName());
      KeyTabEntry[] entries = this.keyTab.getEntries();
      if (entries != null && entries.length > 0) {
         // Row 0 is the header, so entries[i] goes to row i + 1; with -t the table has three
         // columns, otherwise two.
         String[][] table = new String[entries.length + 1][this.showTimestamp ? 3 : 2];
         int columns = 0;
         table[0][columns++] = encodedStrings[34];
         if (this.showTimestamp) {
            table[0][columns++] = resource.getString(encodedStrings[32]);
         }

         table[0][columns++] = resource.getString(encodedStrings[30]);

         for(int entry = 0; entry < entries.length; ++entry) {
            int column = 0;
            table[entry + 1][column++] = entries[entry].getKey().getKeyVersionNumber().toString();
            if (this.showTimestamp) {
               // Timestamps use the default locale's short date and short time format.
               table[entry + 1][column++] = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(entries[entry].getTimeStamp().getTime()));
            }

            String service = entries[entry].getService().toString();
            if (this.showEncType) {
               int eType = entries[entry].getKey().getEType();
               table[entry + 1][column++] = service + encodedStrings[28] + eType + "" + EncryptionType.getName(eType) + "";
            } else {
               table[entry + 1][column++] = service;
            }
         }

         // column widths; negative widths left-align all but the first column
         int[] widths = new int[columns];

         int column;
         int row;
         // Each width is the longest cell in its column, header included; lengths 7 and 20 give
         // 20, which becomes -20 for any column after the first.
         for(column = 0; column < columns; ++column) {
            for(row = 0; row <= entries.length; ++row) {
               if (table[row][column].length() > widths[column]) {
                  widths[column] = table[row][column].length();
               }
            }

            if (column != 0) {
               widths[column] = -widths[column];
            }
         }

         for(column = 0; column < columns; ++column) {
            System.out.printf("" + widths[column] + encodedStrings[31], table[0][column]);
         }

         System.out.println();

         // The line under the header repeats the string once per character of each column's
         // absolute width, with a space after each column.
         for(column = 0; column < columns; ++column) {
            for(row = 0; row < Math.abs(widths[column]); ++row) {
               System.out.print("");
            }

            System.out.print(" ");
         }

         System.out.println();

         for(row = 0; row < entries.length; ++row) {
            for(column = 0; column < columns; ++column) {
               System.out.printf("" + widths[column] + encodedStrings[31], table[row + 1][column]);
            }

            System.out.println();
         }
      } else {
         // A null or empty entry array prints only this message after the keytab name.
         System.out.println(encodedStrings[33]);
      }

   }

   /**
    * Resolves the principal, asks for confirmation unless -f was given, then removes the matching
    * entries and saves the keytab.
    */
   void deleteEntries() {
      PrincipalName name = null;
      PropertyResource resource = PropertyResource.getGeneralInstance();

      try {
         name = new PrincipalName(this.principalName);
         if (name.getRealm() == null) {
            name.setRealm(Config.getInstance().getDefaultRealm());
         }

         // With -f the question is skipped and deletion goes ahead directly.
         if (!this.noPrompt) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            System.out.println(resource.getFormattedString(encodedStrings[19], new String[]{name.toString(), this.keyTab.tabName(), encodedStrings[18] + resource.getString(encodedStrings[17]) + "" + resource.getString(encodedStrings[16]) + ""}));
            System.out.flush();
            String answer = reader.readLine();
            // End of input gives null and ends the process with status 0, as does any answer not
            // accepted by the two comparisons, so nothing is deleted or saved.
            if (answer == null || !answer.equalsIgnoreCase("") && !answer.equalsIgnoreCase(encodedStrings[17])) {
               System.exit(0);
            }
         }
      } catch (KrbException e) {
         System.out.println(resource.getFormattedString(encodedStrings[20], new String[]{e.toString()}));
         System.exit(1);
      } catch (IOException e) {
         System.out.println(resource.getFormattedString(encodedStrings[20], new String[]{e.toString()}));
         System.exit(1);
      }

      // The type and version filters are passed as parsed, including the -1 and -2 markers set in
      // parseArgs.
      this.keyTab.deleteEntries(name, this.deleteEncType, this.deleteKeyVersion);

      try {
         this.keyTab.save();
      } catch (IOException e) {
         System.out.println(resource.getFormattedString(encodedStrings[21], new String[]{e.toString()}));
         System.exit(1);
      }

      System.out.println(resource.getString(encodedStrings[4]));
   }

   void copyEntries() {
      PropertyResource resource = PropertyResource.getGeneralInstance();

      try {
         // Both keytabs are opened from the names set by -m, independently of the keyTab field;
         // every entry of the source is added to the target before one save.
         KeyTabEntry[] entries = KeyTab.getInstance(new File(this.sourceKeyTabName)).getEntries();
         KeyTab target = KeyTab.getInstance(new File(this.keyTabName));

         for (KeyTabEntry entry : entries) {
            target.addEntry(entry);
         }

         target.save();
      } catch (IOException e) {
         e.printStackTrace();
         System.out.println(resource.getFormattedString(encodedStrings[27], new String[]{e.toString()}));
         System.exit(1);
      }

      System.out.println(resource.getFormattedString(encodedStrings[26], new String[]{this.sourceKeyTabName, this.keyTabName}));
      System.out.println(resource.getString(encodedStrings[4]));
   }

   /**
    * Prints the message for key, formatted only when arguments are given, then usage, and ends the
    * process with status -1; callers in parseArgs rely on it never returning.
    */
   void exitWithError(String key, String[] arguments) {
      PropertyResource resource = PropertyResource.getGeneralInstance();
      if (arguments != null) {
         System.out.println(resource.getFormattedString(key, arguments));
      } else {
         System.out.println(resource.getString(key));
      }

      this.printUsage();
      System.exit(-1);
   }

   /**
    * Prints five usage lines, each a resource string formatted with one or two entries from the
    * table.
    */
   void printUsage() {
      PropertyResource resource = PropertyResource.getGeneralInstance();
      String usage = encodedStrings[15];
      System.out.println(resource.getFormattedString(encodedStrings[14], new String[]{usage, encodedStrings[8]}));
      System.out.println(resource.getFormattedString(encodedStrings[9], new String[]{encodedStrings[5]}));
      System.out.println(resource.getFormattedString(encodedStrings[7], new String[]{encodedStrings[11]}));
      System.out.println(resource.getFormattedString(encodedStrings[6], new String[]{encodedStrings[13]}));
      System.out.println(resource.getFormattedString(encodedStrings[10], new String[]{encodedStrings[12]}));
   }


}
