// Stand-in for WorkManager's Room database (a stand-in named in the README).
package androidx.work.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.RoomSQLiteQuery;

/**
 * Stand-in for WorkManager's Room database: assertNotSuspendingTransaction checks that it is
 * still open, query runs a query object with its bound arguments on the real SQLite database.
 */
public abstract class WorkDatabase {
    public final SQLiteDatabase database;

    protected WorkDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void assertNotSuspendingTransaction() {
        if (!database.isOpen()) {
            throw new IllegalStateException("Cannot access database on a closed database");
        }
    }

    public Cursor query(RoomSQLiteQuery query) {
        return database.rawQueryWithFactory((db, driver, editTable, program) -> {
            for (int i = 0; i < query.args.length; i++) {
                Object arg = query.args[i];
                if (arg == null) program.bindNull(i + 1);
                else if (arg instanceof byte[]) program.bindBlob(i + 1, (byte[]) arg);
                else if (arg instanceof Double) program.bindDouble(i + 1, (Double) arg);
                else if (arg instanceof Long) program.bindLong(i + 1, (Long) arg);
                else program.bindString(i + 1, arg.toString());
            }
            return new SQLiteCursor(driver, editTable, program);
        }, query.sql, null, null);
    }
}
