// Stand-in for WorkManager's generated database (a stand-in named in the README).
package androidx.work.impl;

import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.sqlite.DatabaseConfiguration;
import app.sqlite.SupportDatabase;

/**
 * Stand-in for WorkManager's generated database: a real SQLite database, named by the
 * configuration, that holds the worktag table.
 */
public final class WorkDatabase_Impl extends WorkDatabase implements SupportDatabase {
    public WorkDatabase_Impl(DatabaseConfiguration configuration) {
        super(SQLiteDatabase.openOrCreateDatabase(configuration.context.getDatabasePath(configuration.name), null));
        database.execSQL("CREATE TABLE IF NOT EXISTS worktag (tag TEXT NOT NULL, work_spec_id TEXT NOT NULL, PRIMARY KEY(tag, work_spec_id))");
    }

    @Override
    public SupportSQLiteDatabase getDatabase() {
        return new SupportSQLiteDatabase(database);
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean flag) {
        if (flag) database.enableWriteAheadLogging();
        else database.disableWriteAheadLogging();
    }

    @Override
    public void close() {
        database.close();
    }
}
