package app.db;

import androidx.room.h_2;

import app.sqlite.SqlStatement;

public abstract class EntityInserter<T> extends SharedStatement {
    public EntityInserter(h_2 database){
        super(database);
    }

    protected abstract void bind(SqlStatement statement, T entity);

    /**
     * Release runs in finally, so the shared statement is returned even when bind or executeInsert
     * throws.
     */
    public final void insert(T entity) {
        SqlStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }
}
