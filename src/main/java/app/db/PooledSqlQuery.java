/*
 * Holds a SQL string and its bound arguments in reusable objects kept in a shared pool keyed by
 * argument capacity. acquire takes the smallest pooled object able to hold the requested number of
 * arguments, or makes a new one, and release puts it back and trims the pool. Between those calls
 * the caller binds arguments by 1-based index, each bind recording a type code, and bindTo replays
 * them in index order onto a real SQLite program.
 */
package app.db;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class PooledSqlQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Access goes through synchronized blocks on this map; a release with a capacity already
     * present replaces the object pooled under that key.
     */
    static final TreeMap<Integer, PooledSqlQuery> pool = new TreeMap<>();
    final int capacity;
    private volatile String sql;
    final byte[][] blobs;
    final double[] doubles;
    int argCount;
    final long[] longs;
    final String[] strings;
    /**
     * Type code per index: 1 null, 2 long, 3 double, 4 string, 5 blob; 0 means never bound.
     */
    private final int[] types;

    private PooledSqlQuery(int capacity){
        this.capacity = capacity;
        // One extra slot because bind indexes start at 1, so index 0 is never used.
        int length = capacity + 1;
        this.types = new int[length];
        this.longs = new long[length];
        this.doubles = new double[length];
        this.strings = new String[length];
        this.blobs = new byte[length][];
    }

    public static PooledSqlQuery acquire(String str, int i) {
        TreeMap<Integer, PooledSqlQuery> treeMap = pool;
        synchronized (treeMap) {
            // With capacities 3 and 8 pooled, a request for 5 gets the capacity-8 object, which
            // leaves the pool until it is released.
            Map.Entry<Integer, PooledSqlQuery> ceilingEntry = treeMap.ceilingEntry(Integer.valueOf(i));
            if (ceilingEntry != null) {
                treeMap.remove(ceilingEntry.getKey());
                PooledSqlQuery value = ceilingEntry.getValue();
                value.init(str, i);
                return value;
            }
        }
        PooledSqlQuery query = new PooledSqlQuery(i);
        query.init(str, i);
        return query;
    }

    // Once the pool holds more than 15 queries, drop the largest ones until 10 remain.
    private static void trimPool() {
        if (pool.size() > 15) {
            int size = pool.size() - 10;
            Iterator<Integer> it = pool.descendingKeySet().iterator();
            // The iterator walks keys from the largest down; with 16 pooled, size starts at 6 and
            // six keys are removed.
            while (size > 0) {
                it.next();
                it.remove();
                size--;
            }
        }
    }

    @Override
    public void bindLong(int i, long j) {
        this.types[i] = 2;
        this.longs[i] = j;
    }

    @Override
    public void bindBlob(int i, byte[] bArr) {
        this.types[i] = 5;
        this.blobs[i] = bArr;
    }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
        // A slot with type 0 matches no branch and binds nothing.
        for (int i = 1; i <= this.argCount; i++) {
            int type = this.types[i];
            if (type == 1) {
                program.bindNull(i);
            } else if (type == 2) {
                program.bindLong(i, this.longs[i]);
            } else if (type == 3) {
                program.bindDouble(i, this.doubles[i]);
            } else if (type == 4) {
                program.bindString(i, this.strings[i]);
            } else if (type == 5) {
                program.bindBlob(i, this.blobs[i]);
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public int getArgCount() {
        return this.argCount;
    }

    void init(String str, int i) {
        this.sql = str;
        this.argCount = i;
    }

    @Override
    public void bindString(int i, String str) {
        this.types[i] = 4;
        this.strings[i] = str;
    }

    public void release() {
        TreeMap<Integer, PooledSqlQuery> treeMap = pool;
        synchronized (treeMap) {
            treeMap.put(Integer.valueOf(this.capacity), this);
            trimPool();
        }
    }

    @Override
    public void bindNull(int i) {
        this.types[i] = 1;
    }

    @Override
    public void bindDouble(int i, double d) {
        this.types[i] = 3;
        this.doubles[i] = d;
    }

    @Override
    public void clearBindings() {
        Arrays.fill(this.types, 1);
        Arrays.fill(this.strings, null);
        Arrays.fill(this.blobs, null);
    }
}
