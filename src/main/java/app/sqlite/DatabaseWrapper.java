package app.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;

import w0.f_2;

/**
 * Adapts an open SQLiteDatabase to w0.b_2 by passing every call straight through; the wrapper
 * holds no state of its own.
 */
class DatabaseWrapper implements w0.b_2 {

    /**
     * No positional arguments are handed to the framework; values are bound through ProgramWrapper
     * in the cursor factory instead.
     */
    private final static String[] EMPTY_ARGS = new String[] {};
    private final SQLiteDatabase database;

    DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public boolean E() {
        return this.database.inTransaction();
    }

    @Override
    public void K() {
        this.database.setTransactionSuccessful();
    }

    @Override
    public void L(String sql, Object[] objs) {
        this.database.execSQL(sql, objs);
    }

    /**
     * Goes through u so plain strings take the same factory path as other queries.
     */
    @Override
    public Cursor V(String query) {
        return u(new w0.a_2(query));
    }

    /**
     * Compares by reference, so only this exact SQLiteDatabase instance matches.
     */
    boolean wrapsDatabase(SQLiteDatabase database) {
        return this.database == database;
    }

    @Override
    public void close() {
        this.database.close();
    }

    @Override
    public String getPath() {
        return this.database.getPath();
    }

    /**
     * Ends the transaction; changes are kept only if K() ran first, otherwise they roll back.
     */
    @Override
    public void i() {
        this.database.endTransaction();
    }

    @Override
    public boolean isOpen() {
        return this.database.isOpen();
    }

    @Override
    public void j() {
        this.database.beginTransaction();
    }

    @Override
    public List<Pair<String, String>> l() {
        return this.database.getAttachedDbs();
    }

    @Override
    public void o(String query) {
        this.database.execSQL(query);
    }

    @Override
    public Cursor p(w0.e_2 supportQuery, CancellationSignal cancellationSignal) {
        // Same as u, except the query can be cancelled through the signal.
        return this.database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                supportQuery.a(new ProgramWrapper(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.b(), EMPTY_ARGS, null, cancellationSignal);
    }

    @Override
    public Cursor u(w0.e_2 supportQuery) {
        return this.database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                supportQuery.a(new ProgramWrapper(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.b(), EMPTY_ARGS, null);
    }

    @Override
    public f_2 v(String sql) {
        return new StatementWrapper(this.database.compileStatement(sql));
    }

}
