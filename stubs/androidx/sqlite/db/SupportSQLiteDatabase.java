// Stand-in for the SQLite database wrapper that SupportDatabase.getDatabase() answers (a stand-in named in the README).
package androidx.sqlite.db;

import android.database.sqlite.SQLiteDatabase;

/** Stand-in for the SQLite database wrapper that SupportDatabase.getDatabase() answers. */
public final class SupportSQLiteDatabase {
    public final SQLiteDatabase database;

    public SupportSQLiteDatabase(SQLiteDatabase database) {
        this.database = database;
    }
}
