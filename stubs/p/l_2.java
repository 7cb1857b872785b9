// Stand-in for Room's query object (a stand-in named in the README).
package p;

import app.sqlite.SqliteStatement;

/**
 * Stand-in for Room's query object: SQL with numbered arguments bound through SqliteStatement;
 * c acquires one, g binds NULL, h binds text (value first), d releases it.
 */
public final class l_2 implements SqliteStatement {
    public final String sql;
    public final Object[] args;

    private l_2(String sql, int argCount) {
        this.sql = sql;
        this.args = new Object[argCount];
    }

    public static l_2 c(String sql, int argCount) {
        return new l_2(sql, argCount);
    }

    public void g(int index) {
        bindNull(index);
    }

    public void h(String value, int index) {
        bindText(value, index);
    }

    public void d() {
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
        d();
    }
}
