// Stand-in for a Room shared statement bound to a database (a stand-in named in the README).
package S;

import androidx.work.impl.WorkDatabase;

/** Stand-in for a Room shared statement bound to a database; only created, never run here. */
public final class h_2 {
    public final WorkDatabase a;
    public final int b;

    public h_2(WorkDatabase database, int variant) {
        this.a = database;
        this.b = variant;
    }
}
