/*
 * Builds a KeysetInfo from a Keyset by copying the primary key id and, for each key, its type URL,
 * status, output prefix type and id, but never the key material itself.
 */
package app.keyset;

import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.KeysetInfo;

/** The key-material-free description of a keyset. */
public final class KeysetInfoUtil {
    public static KeysetInfo getInfo(Keyset keyset) {
        KeysetInfo.Builder info = KeysetInfo.newBuilder().setPrimaryKeyId(keyset.getPrimaryKeyId());
        // Key order is preserved.
        for (Keyset.Key key : keyset.getKeyList()) {
            info.addKeyInfo(KeysetInfo.KeyInfo.newBuilder()
                    .setTypeUrl(key.getKeyData().getTypeUrl())
                    .setStatus(key.getStatus())
                    .setOutputPrefixType(key.getOutputPrefixType())
                    .setKeyId(key.getKeyId()));
        }
        return info.build();
    }
}
