/*
 * Adapts a compiled SQLiteProgram to SupportSQLiteProgram, so a SupportSQLiteQuery can bind its
 * arguments onto the query inside DatabaseWrapper's cursor factory. Every call forwards unchanged,
 * so indexes are 1-based as in SQLite, and clearBindings resets all of them. StatementWrapper
 * extends this class to reuse the same binding methods for compiled statements.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class ProgramWrapper implements SupportSQLiteProgram {

    private final SQLiteProgram program;

    ProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindLong(int index, long value) {
        this.program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.program.bindBlob(index, value);
    }

    @Override
    public void close() {
        this.program.close();
    }

    @Override
    public void bindString(int index, String value) {
        this.program.bindString(index, value);
    }

    @Override
    public void bindNull(int index) {
        this.program.bindNull(index);
    }

    @Override
    public void bindDouble(int index, double value) {
        this.program.bindDouble(index, value);
    }

    @Override
    public void clearBindings() {
        this.program.clearBindings();
    }

}
