/*
 * Adapts an open SQLiteDatabase to SupportSQLiteDatabase, forwarding most calls unchanged. Queries
 * run through a cursor factory: the SQLite engine compiles the SQL, and the SupportSQLiteQuery
 * then binds its own arguments onto the compiled program through ProgramWrapper. delete and update
 * build their SQL text here and bind typed arguments through a StatementWrapper from
 * compileStatement. Transactions follow the platform order: beginTransaction, then
 * setTransactionSuccessful, then endTransaction.
 */
package app.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Pair;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.Locale;

/**
 * Adapts an open SQLiteDatabase to SupportSQLiteDatabase by passing every call straight through; the wrapper
 * holds no state of its own.
 */
class DatabaseWrapper implements SupportSQLiteDatabase {

    /**
     * Passed as selection args because binding happens in the cursor factory from the support
     * query, not from string arguments.
     */
    private final static String[] EMPTY_ARGS = new String[] {};
    /**
     * Indexed by update's conflictAlgorithm, following SQLiteDatabase's CONFLICT_ constants (0 =
     * none up to 5 = replace); for example 5 yields "UPDATE  OR REPLACE items SET ...", and an
     * index outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    private final static String[] CONFLICT_VALUES = new String[] {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};
    /**
     * The one underlying connection; close() closes it, so the wrapper is unusable afterwards.
     */
    private final SQLiteDatabase database;

    DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public boolean inTransaction() {
        return this.database.inTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    @Override
    public void execSQL(String sql, Object[] objs) {
        this.database.execSQL(sql, objs);
    }

    /**
     * Goes through query(SupportSQLiteQuery) so plain strings take the same factory path as other queries.
     */
    @Override
    public Cursor query(String query) {
        return query(new SimpleSQLiteQuery(query));
    }

    /**
     * Compares by reference, so it is true only for the exact same SQLiteDatabase instance.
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
     * Ends the transaction; changes are kept only if setTransactionSuccessful() ran first, otherwise they roll back.
     */
    @Override
    public void endTransaction() {
        this.database.endTransaction();
    }

    @Override
    public boolean isOpen() {
        return this.database.isOpen();
    }

    @Override
    public void beginTransaction() {
        this.database.beginTransaction();
    }

    @Override
    public List<Pair<String, String>> getAttachedDbs() {
        return this.database.getAttachedDbs();
    }

    @Override
    public void execSQL(String query) {
        this.database.execSQL(query);
    }

    @Override
    public Cursor query(SupportSQLiteQuery supportQuery, CancellationSignal cancellationSignal) {
        // Same as query(SupportSQLiteQuery), except the query can be cancelled through the signal.
        return this.database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                // Binding happens here, after compilation and before the cursor exists, so the
                // cancellable query sees the support query's arguments.
                supportQuery.bindTo(new ProgramWrapper(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.getSql(), EMPTY_ARGS, null, cancellationSignal);
    }

    @Override
    public Cursor query(SupportSQLiteQuery supportQuery) {
        // rawQueryWithFactory compiles the SQL and calls newCursor, where the support query binds
        // its arguments to the compiled SQLiteQuery; the null is the edit table.
        return this.database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
                supportQuery.bindTo(new ProgramWrapper(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.getSql(), EMPTY_ARGS, null);
    }

    @Override
    public SupportSQLiteStatement compileStatement(String sql) {
        // Wrapped so callers bind and execute through SupportSQLiteStatement, with binding served
        // by ProgramWrapper.
        return new StatementWrapper(this.database.compileStatement(sql));
    }

    @Override
    public void beginTransactionNonExclusive() {
        this.database.beginTransactionNonExclusive();
    }

    @Override
    public void beginTransactionWithListener(SQLiteTransactionListener listener) {
        this.database.beginTransactionWithListener(listener);
    }

    @Override
    public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener listener) {
        this.database.beginTransactionWithListenerNonExclusive(listener);
    }

    @Override
    public boolean isDbLockedByCurrentThread() {
        return this.database.isDbLockedByCurrentThread();
    }

    @Override
    public boolean yieldIfContendedSafely() {
        return this.database.yieldIfContendedSafely();
    }

    @Override
    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return this.database.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    @Override
    public int getVersion() {
        return this.database.getVersion();
    }

    @Override
    public void setVersion(int version) {
        this.database.setVersion(version);
    }

    @Override
    public long getMaximumSize() {
        return this.database.getMaximumSize();
    }

    @Override
    public long setMaximumSize(long numBytes) {
        return this.database.setMaximumSize(numBytes);
    }

    @Override
    public long getPageSize() {
        return this.database.getPageSize();
    }

    @Override
    public void setPageSize(long numBytes) {
        this.database.setPageSize(numBytes);
    }

    @Override
    public Cursor query(String query, Object[] bindArgs) {
        // The bind arguments travel inside the SimpleSQLiteQuery and are bound in the cursor
        // factory, not passed as strings.
        return query(new SimpleSQLiteQuery(query, bindArgs));
    }

    @Override
    public long insert(String table, int conflictAlgorithm, ContentValues values) {
        // The platform method takes the conflict algorithm last and no null-column hack; it
        // returns the new row id, or -1 on error.
        return this.database.insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    /**
     * The where arguments are bound with their own types through a compiled statement.
     */
    @Override
    public int delete(String table, String whereClause, Object[] whereArgs) {
        // For example, table "logs" and whereClause "id=?" give "DELETE FROM logs WHERE id=?"; a
        // null or empty whereClause deletes every row.
        String sql = "DELETE FROM " + table + (whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause);
        SupportSQLiteStatement statement = compileStatement(sql);
        SimpleSQLiteQuery.bind(statement, whereArgs);
        // Returns the number of rows deleted.
        return statement.executeUpdateDelete();
    }

    /**
     * Binds the new values first, then the where arguments, each with its own type.
     */
    @Override
    public int update(String table, int conflictAlgorithm, ContentValues values, String whereClause, Object[] whereArgs) {
        // Example: conflictAlgorithm 0 and table "users" start "UPDATE users SET ", since index 0
        // adds an empty string.
        StringBuilder sql = new StringBuilder("UPDATE ").append(CONFLICT_VALUES[conflictAlgorithm]).append(table).append(" SET ");
        int valueCount = values.size();
        // Sized for every SET value followed by every where argument, matching the order of the ?
        // placeholders in the finished SQL.
        Object[] bindArgs = new Object[valueCount + (whereArgs == null ? 0 : whereArgs.length)];
        int i = 0;
        for (String column : values.keySet()) {
            // Each column gets its own ? and its value goes into the same position i, so SQL order
            // and bind order follow keySet order together.
            sql.append(i > 0 ? "," : "").append(column).append("=?");
            bindArgs[i++] = values.get(column);
        }
        if (whereArgs != null) {
            // Where arguments are placed after the SET values. For example, values {name="a",
            // age=3} with whereArgs {7} bind as [a, 3, 7] against "SET name=?,age=? WHERE id=?",
            // though the column order follows keySet.
            System.arraycopy(whereArgs, 0, bindArgs, valueCount, whereArgs.length);
        }
        if (whereClause != null && !whereClause.isEmpty()) {
            sql.append(" WHERE ").append(whereClause);
        }
        SupportSQLiteStatement statement = compileStatement(sql.toString());
        SimpleSQLiteQuery.bind(statement, bindArgs);
        // Returns the number of rows changed.
        return statement.executeUpdateDelete();
    }

    @Override
    public boolean isReadOnly() {
        return this.database.isReadOnly();
    }

    @Override
    public boolean needUpgrade(int newVersion) {
        return this.database.needUpgrade(newVersion);
    }

    @Override
    public void setLocale(Locale locale) {
        this.database.setLocale(locale);
    }

    @Override
    public void setMaxSqlCacheSize(int cacheSize) {
        this.database.setMaxSqlCacheSize(cacheSize);
    }

    @Override
    public void setForeignKeyConstraintsEnabled(boolean enable) {
        this.database.setForeignKeyConstraintsEnabled(enable);
    }

    @Override
    public boolean enableWriteAheadLogging() {
        return this.database.enableWriteAheadLogging();
    }

    @Override
    public void disableWriteAheadLogging() {
        this.database.disableWriteAheadLogging();
    }

    @Override
    public boolean isWriteAheadLoggingEnabled() {
        return this.database.isWriteAheadLoggingEnabled();
    }

    @Override
    public boolean isDatabaseIntegrityOk() {
        return this.database.isDatabaseIntegrityOk();
    }

}
