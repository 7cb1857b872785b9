/*
 * Reads the keystore alias that a KeyGenParameterSpec names.
 */
package app.security;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeystoreAliases {

	public static String keystoreAliasOf(KeyGenParameterSpec spec) {
		return spec.getKeystoreAlias();
	}
}
