/*
 * Stand-in for the AES key specification of the outside crypto provider
 * (com.ibm.crypto.provider): it hands the work to javax.crypto.spec.SecretKeySpec.
 */
package com.ibm.crypto.provider;

import javax.crypto.spec.SecretKeySpec;

public class AESKeySpec extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public AESKeySpec(byte[] key) {
		super(key, "AES");
	}
}
