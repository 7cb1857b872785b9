package app.payment.parse;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import java.io.IOException;
import java.security.GeneralSecurityException;

import app.keyset.KeysetAccess;

/** A keyset in the clear. */
public final class KeysetHolder {
    public final Keyset keyset;

    private KeysetHolder(Keyset keyset) {
        this.keyset = keyset;
    }

    /** Refuses a keyset with no keys, as read does. */
    public static KeysetHolder fromKeyset(Keyset keyset) throws GeneralSecurityException {
        if (keyset.getKeyCount() == 0) {
            throw new GeneralSecurityException("empty keyset");
        }
        return new KeysetHolder(keyset);
    }

    /** Reads an encrypted keyset and decrypts it with the master key and empty associated data. */
    public static KeysetHolder read(KeysetAccess reader, Aead masterKey) throws GeneralSecurityException, IOException {
        EncryptedKeyset encrypted = reader.readEncrypted();
        byte[] plain = masterKey.decrypt(encrypted.getEncryptedKeyset().toByteArray(), new byte[0]);
        return fromKeyset(Keyset.parseFrom(plain, ExtensionRegistryLite.getEmptyRegistry()));
    }
}
