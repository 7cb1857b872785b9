// Stand-in for a Room insertion adapter bound to a database (a stand-in named in the README).
package S;

import androidx.work.impl.WorkDatabase;

/** Stand-in for a Room insertion adapter bound to a database; only created, never run here. */
public final class b_2 {
    public final WorkDatabase a;
    public final int b;

    public b_2(WorkDatabase database, int variant) {
        this.a = database;
        this.b = variant;
    }
}
