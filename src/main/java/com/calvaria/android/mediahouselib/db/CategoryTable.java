/*
 * Stores named categories and maps each name to its row id. Instance methods work through mDb from
 * BaseTable, which getCategoryIdFromDb opens before use. Static methods take an SQLiteDatabase
 * directly, so DatabaseHelper can use them while it builds the schema. The static id getters keep
 * found ids in process-wide fields, so a name is queried only until it is found. The schema makes
 * names unique, so a name lookup matches at most one row.
 */
package com.calvaria.android.mediahouselib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calvaria.android.mediahouselib.Category;
import com.calvaria.android.mediahouselib.viewmodel.CategoryViewModel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class CategoryTable extends BaseTable 
{
    public static final String C_TYPE = "cat_type";
    public static final String C_NAME = "cat_name";
    public static final String C_ID   = "_id";
    public static final String C_PARENT_ID = "parent_id";
    public static final String C_IS_SYSTEM = "is_system";
    public static final String C_TIMES_USED = "times_used";
    public static final String C_DATE_CREATED = "date_created";
    public static final String C_DATE_LAST_ACCESSED = "date_last_accessed";

    public static final String PL_LAST_PLAYED = "Last Played";

    private final static String DATABASE_TABLE = "category";

    /**
     * The unique cat_name makes a second insert with the same name fail, which
     * SQLiteDatabase.insert reports as -1. Both date columns default to Unix time in seconds, the
     * unit updateName also writes.
     */
    public static final String TABLE_CREATE =
            "create table " + DATABASE_TABLE + " ("
            + C_ID + " integer primary key autoincrement, "
            + C_NAME + " text unique not null, "
            + C_TYPE + " text not null, "
            + C_PARENT_ID + " integer, "
            + C_IS_SYSTEM + " integer not null default 0, "
            + C_TIMES_USED + " integer not null, "
            + C_DATE_CREATED + " integer not null default (strftime('%s','now')), "
            + C_DATE_LAST_ACCESSED + " integer not null default (strftime('%s','now')) "
            + " );";
    public static final String TABLE_DROP =
            "drop table if exists " + DATABASE_TABLE;
    
    private final static Logger _log = Logger.getLogger(CategoryTable.class.getSimpleName());
    /**
     * Projection for every full-row query here; checkColumns also treats it as the set of allowed
     * columns.
     */
    private final String[] mCols = { C_ID, C_NAME, C_TYPE, C_PARENT_ID, 
            C_IS_SYSTEM, C_TIMES_USED, C_DATE_CREATED, C_DATE_LAST_ACCESSED};

    // Cached category ids, -1 until read from the Db
    static private int _favCategoryId = -1;
    static private int _musicCategoryId = -1;
    static private int _movieCategoryId = -1;
    static private int _movieSourceCategoryId = -1;
    static private int _pllastPlayedId = -1;

    public CategoryTable(Context ctx) {
        super(ctx);
    }

    /**
     * Adds a built-in row with is_system 1 and a zero use count, straight on the given database. A
     * parentId of -1 leaves parent_id null, and any other value is stored as the parent. Returns
     * the new row id, or -1 if the insert failed.
     */
    public static long insertDefaults(SQLiteDatabase db, String name,
            String type, int parentId) 
    {

        _log.info("Insert default record type: " + type);
        ContentValues cv = new ContentValues();
        cv.put(C_NAME,          name);
        cv.put(C_TYPE,          type);
        cv.put(C_TIMES_USED,    0);
        cv.put(C_IS_SYSTEM,     1);
        if (parentId != -1)
            cv.put(C_PARENT_ID, parentId);

        return db.insert(DATABASE_TABLE, null, cv);
    }

    public long createCategory(CategoryViewModel cavm) 
    {
        _log.info("Inserting record...");
        return createCategory(cavm.Name, cavm.Type, cavm.ParentId);
    }

    /**
     * Unlike insertDefaults, this always writes parent_id, even -1, and leaves is_system at its
     * default 0.
     */
    public long createCategory(String name, String type, long parentId) 
    {
        ContentValues cv = new ContentValues();
        cv.put(C_NAME,          name);
        cv.put(C_TYPE,          type);
        cv.put(C_PARENT_ID,     parentId);
        cv.put(C_TIMES_USED,    0);

        return mDb.insert(DATABASE_TABLE, null, cv);
    }

    public boolean deleteById(long rowId) 
    {
        _log.info(String.format("Deleting category in db with Id %d...", rowId));
        return mDb.delete(DATABASE_TABLE, C_ID + "=" + rowId, null) > 0;
    }

    public boolean deleteByName(String name) 
    {
        _log.info(String.format("Deleting category in db with name: %s", name));
        return mDb.delete(DATABASE_TABLE, C_NAME + "= ?"
                , new String[] {String.valueOf(name)}) > 0;
    }

    /**
     * Moves to the first row so columns can be read at once; when nothing matches, moveToFirst
     * returns false and there is no row to read, so check getCount first.
     */
    public Cursor getById(long rowId) throws SQLException 
    {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, mCols, 
                    C_ID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * The name is bound as an argument, and the cursor is positioned as in getById;
     * getCategoryIdFromDb relies on that position.
     */
    public Cursor getByName(String name) throws SQLException 
    {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, mCols, 
                    C_NAME + "= ?", new String[] {String.valueOf(name)},
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Reads only _id and closes its own cursor. Returns -1 both when no row matches and when the
     * query throws.
     */
    public long getIdByName(String name) 
    {
        _log.info(String.format("Getting id from db for name: %s", name));
        long id = -1;
        try
        {
            Cursor c = mDb.query(true, DATABASE_TABLE, new String[] {C_ID}
                , C_NAME + "= ?", new String[] {String.valueOf(name)}, null, null, null, null);

            if (c != null) {
                if (c.moveToFirst())
                    id = c.getLong(c.getColumnIndex(C_ID));
                c.close();
            }
        }
        catch (Exception e) {
            _log.error("Failure in getIdByName " + e.getMessage(), e);
        }
        return id;
    }
    
    /**
     * Because names are unique the count is 0 or 1.
     */
    public boolean isNameTaken(String name) throws SQLException
    {
        Cursor c = getByName(name);
        boolean found = c != null && c.getCount() > 0;
        c.close();
        return found;
    }

    /**
     * Matches rows whose parent_id equals parentId, with the cursor left before the first row. A
     * null parent never equals an integer, so top-level categories are never returned.
     */
    public Cursor getAllSubCategoryNames(int parentId)
    {
        return mDb.query(DATABASE_TABLE, new String[] {C_NAME}
                , C_PARENT_ID + "=" + parentId, null, null, null, null);
    }

    public Cursor getAllSubCategories(int parentId)
    {
        return mDb.query(DATABASE_TABLE, mCols
                , C_PARENT_ID + "=" + parentId, null, null, null, null);
    }

    public Cursor getAllContent() 
    {
        return mDb.query(DATABASE_TABLE, mCols, null, null, null, null, null);
    }

    /**
     * Stamps the access time in whole seconds: 5,999 ms divided by 1000 gives 5, the truncated
     * unit the column default uses. Returns false when no row has oldName; a newName already taken
     * breaks the unique constraint.
     */
    public boolean updateName(String oldName, String newName) 
    {
        _log.info(String.format("Updating playlist name. Old: %s , New: %s", oldName, newName));
        ContentValues cv = new ContentValues();
        cv.put(C_NAME, newName);
        cv.put(C_DATE_LAST_ACCESSED, (new Date().getTime()/1000));
        return mDb.update(DATABASE_TABLE, 
                cv, C_NAME + "= ?", new String[] {String.valueOf(oldName)}) > 0;
    }

    /**
     * Same lookup as the instance method, for callers that hold a raw database. A closed database
     * is logged and gives -1 with no query.
     */
    public static int getIdByName(SQLiteDatabase db, String name) 
    {
        int id = -1;
        _log.info(String.format("Getting id from db for name: %s", name));

        if (!db.isOpen()) {
            _log.error("Need an open Db for this call, bailing out");
        }
        else {
            try {
                Cursor c = db.query(true, DATABASE_TABLE, new String[] {C_ID}
                , C_NAME + "= ?", new String[] {String.valueOf(name)}, null, null, null, null);

                if (c != null) {
                    if (c.moveToFirst())
                        id = c.getInt(c.getColumnIndex(C_ID));
                    c.close();
                }
            }
            catch (Exception e) {
                _log.error("Failure in getIdByName " + e.getMessage(), e);
            }
        }

        return id;
    }

    /**
     * Each getter below treats -1 as not yet known: a found id stays in its static field, while a
     * missing name returns -1 and is queried again on the next call.
     */
    public static int getFavoritesCategoryId(Context ctx) {
        if (_favCategoryId != -1)
            return _favCategoryId;

        _favCategoryId = getCategoryIdFromDb(ctx, Category.FAVORITES.getKey());
        return _favCategoryId;
    }

    public static int getMusicCategoryId(Context ctx) {
        if (_musicCategoryId != -1)
            return _musicCategoryId;

        _musicCategoryId = getCategoryIdFromDb(ctx, Category.MUSIC.getKey());
        return _musicCategoryId;
    }

    public static int getMovieCategoryId(Context ctx) {
        if (_movieCategoryId != -1)
            return _movieCategoryId;

        _movieCategoryId = getCategoryIdFromDb(ctx, Category.MOVIE.getKey());
        return _movieCategoryId;
    }

    public static int getMovieSourceCategoryId(Context ctx) {
        if (_movieSourceCategoryId != -1)
            return _movieSourceCategoryId;

        _movieSourceCategoryId = getCategoryIdFromDb(ctx,
                Category.MOVIESOURCE.getKey());
        return _movieSourceCategoryId;
    }

    public static int getPlaylistLastPlayedId(Context ctx) {
        if (_pllastPlayedId != -1)
            return _pllastPlayedId;

        // Looked up by its fixed name rather than a Category key, the name DatabaseHelper inserts
        // under Music.
        _pllastPlayedId = getCategoryIdFromDb(ctx, PL_LAST_PLAYED);
        return _pllastPlayedId;
    }

    /**
     * Opens its own CategoryTable and always closes it in finally, so the static getters need no
     * open instance. A missing name leaves the cursor empty and yields -1.
     */
    private static int getCategoryIdFromDb(Context ctx, String name) {
        _log.info("Fetching value from Db for " + name);
        CategoryTable ct = new CategoryTable(ctx);
        ct.open();
        int Id = -1;
        try
        {
            Cursor c = ct.getByName(name);
            if (c != null && c.getCount() > 0) {
                // No moveToFirst here because getByName already positioned the cursor on its
                // single row.
                Id = c.getInt(c.getColumnIndex(CategoryTable.C_ID));
            }
            else {
                _log.error("Failed to get category Id from Db");
            }
            c.close();
        }
        catch (Exception ex) {
            _log.error("Failure in getCategoryIdFromDb " + ex.getMessage(), ex);
        }
        finally {
            ct.close();
        }
        return Id;
    }

    /**
     * Throws IllegalArgumentException when any requested column is outside mCols; a null
     * projection passes, and duplicates are harmless since both sides become sets.
     */
    private void checkColumns(String[] projection) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(mCols));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
