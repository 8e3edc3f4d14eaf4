package com.calvaria.android.mediahouselib.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

/**
 * What every table shares: open gives mDb from the one DatabaseHelper of the process, close gives
 * it back. All tables share one SQLiteDatabase, so the helper is closed only when the last open
 * table closes.
 */
public abstract class BaseTable {

    private static final Logger _log = Logger.getLogger(BaseTable.class.getSimpleName());

    /**
     * How many tables are open right now, over all instances.
     */
    private static int _openCount = 0;
    private static final Object _lock = new Object();

    protected final Context mCtx;
    protected SQLiteDatabase mDb;
    private boolean _isOpen = false;

    protected BaseTable(Context ctx) {
        Context appCtx = (ctx != null) ? ctx.getApplicationContext() : null;
        mCtx = (appCtx != null) ? appCtx : ctx;
    }

    /**
     * Opens the database for reading and writing (creating or upgrading it on first use). A second
     * call on an open table does nothing.
     */
    public BaseTable open() throws SQLException {
        synchronized (_lock) {
            if (!_isOpen) {
                mDb = DatabaseHelper.instance(mCtx).getWritableDatabase();
                _isOpen = true;
                _openCount++;
            }
        }
        return this;
    }

    /**
     * Ends this table's use of the database; mDb is null afterwards. Closing an unopened or closed
     * table does nothing.
     */
    public void close() {
        synchronized (_lock) {
            if (_isOpen) {
                _isOpen = false;
                mDb = null;
                _openCount--;
                if (_openCount <= 0) {
                    _openCount = 0;
                    DatabaseHelper.instance(mCtx).close();
                }
            }
        }
    }

    public boolean isOpen() {
        return _isOpen;
    }

    /**
     * The first column of the first row of a query as a long, for example a count(*). A query
     * that fails or returns no row gives 0.
     */
    protected static long longForQuery(SQLiteDatabase db, String query) {
        long result = 0;
        try {
            result = DatabaseUtils.longForQuery(db, query, null);
        } catch (Exception e) {
            _log.error(String.format("longForQuery failed for '%s': %s", query, e.getMessage()), e);
        }
        return result;
    }
}
