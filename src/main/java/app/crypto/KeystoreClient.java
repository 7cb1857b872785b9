package app.crypto;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.integration.android.AndroidKeystoreKmsClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** The Android Keystore master keys, named by android-keystore:// URIs. */
public final class KeystoreClient {
    public Aead getAead(String keyUri) throws GeneralSecurityException {
        return new AndroidKeystoreKmsClient().getAead(keyUri);
    }

    /** Generates the key unless the keystore has it; true when it was generated. */
    public static boolean generateKeyIfNotExist(String keyUri) throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        if (keyStore.containsAlias(keyUri.substring(AndroidKeystoreKmsClient.PREFIX.length()))) {
            return false;
        }
        AndroidKeystoreKmsClient.generateNewAeadKey(keyUri);
        return true;
    }
}
