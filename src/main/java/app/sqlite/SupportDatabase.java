package app.sqlite;

import java.io.Closeable;

/**
 * Closeable, so callers should close it, for example with try-with-resources.
 */
public interface SupportDatabase extends Closeable {
	u.c_2 getDatabase();

	void setWriteAheadLoggingEnabled(boolean flag);
}
