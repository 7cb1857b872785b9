/*
 * Closable handle exposing the underlying AndroidX SQLite database and a switch for write-ahead
 * logging.
 */
package app.sqlite;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.Closeable;

public interface SupportDatabase extends Closeable {
	SupportSQLiteDatabase getDatabase();

	void setWriteAheadLoggingEnabled(boolean flag);
}
