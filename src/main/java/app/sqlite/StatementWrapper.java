/*
 * Adapts a compiled SQLiteStatement to SupportSQLiteStatement: binding comes from ProgramWrapper,
 * which receives the same statement, and the execute and query calls forward to it.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class StatementWrapper extends ProgramWrapper implements SupportSQLiteStatement {

    /**
     * Kept separately because the superclass holds the object only as a SQLiteProgram, which lacks
     * the execute methods.
     */
    private final SQLiteStatement statement;

    StatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return this.statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }

    @Override
    public void execute() {
        this.statement.execute();
    }

    @Override
    public long simpleQueryForLong() {
        return this.statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return this.statement.simpleQueryForString();
    }

}
