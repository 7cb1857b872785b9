// Stand-in for the SQLite database wrapper that SupportDatabase.getDatabase() answers (a stand-in named in the README).
package u;

import android.database.sqlite.SQLiteDatabase;

/** Stand-in for the SQLite database wrapper that SupportDatabase.getDatabase() answers. */
public final class c_2 {
    public final SQLiteDatabase a;

    public c_2(SQLiteDatabase database) {
        this.a = database;
    }
}
