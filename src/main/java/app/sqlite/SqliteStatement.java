/*
 * Parameter binding for a closable SQLite statement; bindText and bindLong take the value before
 * the index.
 */
package app.sqlite;

import java.io.Closeable;

public interface SqliteStatement extends Closeable {
	void bindBlob(int index, byte[] byteArray);

	void bindNull(int index);

	void bindText(String string, int index);

	void bindDouble(int index, double value);

	void bindLong(long value, int index);
}
