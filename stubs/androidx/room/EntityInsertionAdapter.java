// Stand-in for a Room insertion adapter bound to a database (a stand-in named in the README).
package androidx.room;

import androidx.work.impl.WorkDatabase;

/** Stand-in for a Room insertion adapter bound to a database; only created, never run here. */
public final class EntityInsertionAdapter {
    public final WorkDatabase database;
    public final int variant;

    public EntityInsertionAdapter(WorkDatabase database, int variant) {
        this.database = database;
        this.variant = variant;
    }
}
