// Stand-in for Room's query object (a stand-in named in the README).
package androidx.room;

import app.sqlite.SqliteStatement;

/**
 * Stand-in for Room's query object: SQL with numbered arguments bound through SqliteStatement;
 * acquire makes one, release clears its arguments.
 */
public final class RoomSQLiteQuery implements SqliteStatement {
    public final String sql;
    public final Object[] args;

    private RoomSQLiteQuery(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    public static RoomSQLiteQuery acquire(String sql, int argCount) {
        return new RoomSQLiteQuery(sql, argCount);
    }

    public void release() {
        java.util.Arrays.fill(args, null);
    }

    @Override
    public void bindBlob(int index, byte[] byteArray) {
        args[index - 1] = byteArray;
    }

    @Override
    public void bindNull(int index) {
        args[index - 1] = null;
    }

    @Override
    public void bindText(String string, int index) {
        args[index - 1] = string;
    }

    @Override
    public void bindDouble(int index, double value) {
        args[index - 1] = value;
    }

    @Override
    public void bindLong(long value, int index) {
        args[index - 1] = value;
    }

    @Override
    public void close() {
        release();
    }
}
