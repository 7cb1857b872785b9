/*
 * Holds the alias of a key in the Android keystore and reports in toString whether that alias
 * currently exists there.
 */
package app.security;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Represents a MasterKey that uses the AndroidKeyStore.
 *
 */
public final class MasterKey {
    public final String keyAlias;

    /**
     * builder must be a KeyGenParameterSpec or null; any other type makes the cast throw
     * ClassCastException.
     */
    public MasterKey(Object builder, String keystoreAlias) {
        this.keyAlias = keystoreAlias;
        final KeyGenParameterSpec spec = (KeyGenParameterSpec) builder;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MasterKey{");
        sb.append("keyAlias=").append(keyAlias).append(", ");
        sb.append("isKeyStoreBacked=");
        boolean isKeyStoreBacked = false;
        // Opens the AndroidKeyStore on every call; if loading or lookup throws one of the caught
        // exceptions, the key is reported as not keystore-backed.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            isKeyStoreBacked = keyStore.containsAlias(keyAlias);
        } catch (
                KeyStoreException | CertificateException |
                        NoSuchAlgorithmException | IOException ignored
        ) {
        }
        sb.append(isKeyStoreBacked);
        sb.append("}");
        return sb.toString();
    }
}
