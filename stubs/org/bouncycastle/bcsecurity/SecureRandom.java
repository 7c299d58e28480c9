/*
 * Stand-in for the SecureRandom of an old repackaged Bouncy Castle build, which com.nd.android.common.RSAUtil
 * imports under this name; the current bcprov has no such package. It is the JDK's SecureRandom.
 */
package org.bouncycastle.bcsecurity;

public class SecureRandom extends java.security.SecureRandom {
	public SecureRandom() {
		super();
	}
}
