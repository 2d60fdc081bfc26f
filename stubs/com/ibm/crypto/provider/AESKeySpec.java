/*
 * Stand-in for an outside provider's AES key specification that cannot be had here:
 * it hands the work to javax.crypto.spec.SecretKeySpec.
 */
package com.ibm.crypto.provider;

import javax.crypto.spec.SecretKeySpec;

public class AESKeySpec extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public AESKeySpec(byte[] key) {
		super(key, "AES");
	}
}
