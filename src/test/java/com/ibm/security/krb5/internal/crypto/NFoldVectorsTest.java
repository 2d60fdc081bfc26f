/*
 * Compares NFold output with fixed hex vectors of several input lengths and output widths, plus
 * the empty input.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.util.HexFormat;

import org.junit.Test;

public class NFoldVectorsTest {

    private static void check(int bits, String input, String expected) {
        // Widths are given in bits and fold() takes bytes, so 168 becomes 21; the message names
        // the input and width of a failing vector.
        assertArrayEquals(input + " " + bits, HexFormat.of().parseHex(expected), new NFold(input).fold(bits / 8));
    }

    // RFC 3961 appendix A.1
    @Test
    public void foldsTheRfc3961Vectors() {
        check(64, "012345", "be072631276b1955");
        check(56, "password", "78a07b6caf85fa");
        check(64, "Rough Consensus, and Running Code", "bb6ed30870b7f0e0");
        check(168, "password", "59429585e66c284b061919421d2cd1ba90a53a4477");
        check(192, "MASSACHVSETTS INSTITVTE OF TECHNOLOGY", "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b");
        check(168, "Q", "518a54a215a8452a518a54a215a8452a518a54a215");
        check(168, "ba", "fb25d531ae8974499f52fd92ea9857c4ba24cf297e");
        check(64, "kerberos", "6b65726265726f73");
        check(128, "kerberos", "6b65726265726f737b9b5b2b93132b93");
        check(168, "kerberos", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4");
        check(256, "kerberos", "6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4");
        // the etypes fold an empty constant
        assertArrayEquals(new byte[16], new NFold(new byte[0]).fold(16));
    }
}
