package app.keyset;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import app.payment.parse.KeysetHolder;

/**
 * Keyset access on Tink's public API, by variant: 1 reads a keyset from a stream; 3 manages a
 * keyset being built (builder), adds keys from templates and hands out the result.
 */
public final class KeysetAccess {
    public final int variant;
    public final InputStream stream;
    public final Keyset.Builder builder;

    public KeysetAccess(int variant, Object source) {
        this.variant = variant;
        this.stream = variant == 1 ? (InputStream) source : null;
        this.builder = variant == 3 ? (Keyset.Builder) source : null;
    }

    /** Variant 1: the encrypted keyset the stream holds. */
    public EncryptedKeyset readEncrypted() throws IOException {
        return EncryptedKeyset.parseFrom(stream, ExtensionRegistryLite.getEmptyRegistry());
    }

    /** Variant 3: adds one new, enabled key generated from the template. */
    public synchronized void add(KeyTemplate template) throws GeneralSecurityException {
        Keyset generated = CleartextKeysetHandle.getKeyset(KeysetHandle.generateNew(template));
        builder.addKey(generated.getKey(0));
    }

    /** Variant 3: the keyset built so far. */
    public synchronized KeysetHolder getHandle() throws GeneralSecurityException {
        return KeysetHolder.fromKeyset(builder.build());
    }
}
