package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import w0.f_2;

/**
 * Keeps its own typed reference because the parent stores only the SQLiteProgram.
 */
class StatementWrapper extends ProgramWrapper implements f_2 {

    private final SQLiteStatement statement;

    StatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long U() {
        return this.statement.executeInsert();
    }

    @Override
    public int t() {
        return this.statement.executeUpdateDelete();
    }

}
