package app.sqlite;

import android.database.sqlite.SQLiteProgram;

/**
 * Forwards binds to a compiled SQLiteProgram; indexes are 1-based, as in SQLite.
 */
class ProgramWrapper implements w0.d_2 {

    private final SQLiteProgram program;

    ProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void J(int index, long value) {
        this.program.bindLong(index, value);
    }

    @Override
    public void P(int index, byte[] value) {
        this.program.bindBlob(index, value);
    }

    @Override
    public void close() {
        this.program.close();
    }

    @Override
    public void q(int index, String value) {
        this.program.bindString(index, value);
    }

    @Override
    public void x(int index) {
        this.program.bindNull(index);
    }

    @Override
    public void z(int index, double value) {
        this.program.bindDouble(index, value);
    }

}
