package app.crypto;

import app.keyset.KeysetAccess;
import app.notifications.NotificationProcessor;

/** The keyset a processor read or created; lock serializes every processor's keyset work. */
public final class ManagedKeyset {
    public static final Object lock = new Object();

    public final KeysetAccess keysetManager;

    public ManagedKeyset(NotificationProcessor processor) {
        this.keysetManager = (KeysetAccess) processor.keysetHandle;
    }
}
