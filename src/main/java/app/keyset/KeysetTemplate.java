package app.keyset;

import com.google.crypto.tink.KeyTemplate;

/** The template new keys of a keyset are generated from. */
public final class KeysetTemplate {
    public final KeyTemplate template;

    public KeysetTemplate(KeyTemplate template) {
        this.template = template;
    }
}
