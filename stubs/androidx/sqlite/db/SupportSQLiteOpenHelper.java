// Stand-in for androidx.sqlite's open helper, of which only the callback type is used (a stand-in named in the README).
package androidx.sqlite.db;

/** Stand-in for androidx.sqlite's open helper; only its callback type is used here. */
public interface SupportSQLiteOpenHelper {
    /** Stand-in type of the open-helper callback that a DatabaseConfiguration carries. */
    final class Callback {
    }
}
