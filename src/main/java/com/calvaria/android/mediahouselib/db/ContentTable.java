/*
 * Stores content entries, each tied to a category row through category_id. It turns
 * ContentViewModel objects into rows and gives them back as cursors over mDb from BaseTable. The
 * create string is the current layout. The ALTER strings let DatabaseHelper add category_id,
 * server_name and path to tables built by older layouts.
 */
package com.calvaria.android.mediahouselib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.apache.log4j.Logger;

public class ContentTable extends BaseTable 
{
    public static final String C_SVR_NAME = "server_name";
    public static final String C_DEVICE_UDN = "device_udn";
    public static final String C_CONTAINER_ID = "container_id";
    public static final String C_TITLE = "title";
    public static final String C_SUBTITLE = "subtitle";
    public static final String C_CLASS_NAME = "class_name";
    public static final String C_TYPE 	= "content_type";
    public static final String C_PATH = "path";
    public static final String C_ARTWORK_URI   = "artwork_uri";
    public static final String C_ID       = "_id";
    public static final String C_RESOURCE_URI   = "resource_uri";

    public static final String C_MIME_TYPE = "mime_type";
    public static final String C_CATEGORY_ID = "category_id";

    private static final String DATABASE_TABLE = "content";

    /**
     * container_id, title, content_type, category_id and device_udn must be set on every insert;
     * the other columns may be null.
     */
    public static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " ("
            + C_ID + " integer primary key autoincrement, "
            + C_CONTAINER_ID + " text not null, "
            + C_TITLE + " text not null, "
            + C_SUBTITLE + " text, "
            + C_CLASS_NAME + " text, "
            + C_TYPE + " text not null, "
            + C_SVR_NAME + " text, "
            + C_PATH + " text, "
            + C_RESOURCE_URI + " text, "
            + C_ARTWORK_URI + " text, "
            + C_MIME_TYPE + " text, "
            + C_CATEGORY_ID + " integer not null, "
            + C_DEVICE_UDN + " text not null"
            + ");";

    /**
     * A format string whose %d takes the default category id before it runs, because SQLite needs
     * a default to add a not null column to a table that may hold rows. With id 1 it ends in
     * 'default 1;'.
     */
    public static final String DATABASE_ALTER =
            "alter table " + DATABASE_TABLE + " add column " +
            C_CATEGORY_ID + " integer not null default %d;";

    /**
     * Sets category_id on every row to the bound value, since it has no where clause.
     */
    private static final String DATABASE_UPDATE =
            "update " + DATABASE_TABLE + " set " + C_CATEGORY_ID + " = ?;";

    public static final String DATABASE_ALTER_102a =
            "alter table " + DATABASE_TABLE + " add column " +
            C_SVR_NAME + " text;";

    public static final String DATABASE_ALTER_102b =
            "alter table " + DATABASE_TABLE + " add column " +
            C_PATH + " text;";

    /**
     * Holds all thirteen columns of the create statement.
     */
    private final String[] mCols = { C_ID, C_CONTAINER_ID, C_TITLE, C_SUBTITLE, C_CLASS_NAME
            , C_TYPE, C_SVR_NAME, C_PATH, C_DEVICE_UDN, C_MIME_TYPE, C_RESOURCE_URI, C_ARTWORK_URI, C_CATEGORY_ID};

    static final Logger _log = Logger.getLogger(ContentTable.class.getSimpleName());

    public ContentTable(Context ctx) {
        super(ctx);
    }

    /**
     * The content type is stored as the text of Type.getDefaultMessage(). The schema has no
     * foreign key, so nothing here checks that CategoryId names an existing category.
     */
    public long createContent(ContentViewModel cvm) 
    {
        _log.info("Inserting record...");
        ContentValues cv = new ContentValues();
        cv.put(C_DEVICE_UDN,  cvm.DeviceUdn);
        cv.put(C_CONTAINER_ID,  cvm.Id);
        cv.put(C_TITLE,  cvm.Title);
        cv.put(C_SUBTITLE,  cvm.Subtitle);
        cv.put(C_CLASS_NAME,  cvm.ClassName);
        cv.put(C_TYPE,  cvm.Type.getDefaultMessage());
        cv.put(C_SVR_NAME,  cvm.ServerName);
        cv.put(C_PATH, cvm.Path);
        cv.put(C_RESOURCE_URI,  cvm.ResourceUri);
        cv.put(C_ARTWORK_URI,  cvm.ArtworkUri);
        cv.put(C_MIME_TYPE,  cvm.MimeType_2);
        cv.put(C_CATEGORY_ID,  cvm.CategoryId);

        return mDb.insert(DATABASE_TABLE, null, cv);
    }

    public boolean deleteById(long rowId) 
    {
        _log.info(String.format("Deleting record with db rowId %d...", rowId));

        return mDb.delete(DATABASE_TABLE, C_ID + "=" + rowId, null) > 0;
    }

    /**
     * Returns how many rows were removed, 0 when the category has none.
     */
    public long deleteAllByCategoryId(long catId) 
    {
        long ret = mDb.delete(DATABASE_TABLE, C_CATEGORY_ID + "=" + catId, null);
        _log.info(String.format("Deleted %d records in db for category %d...", ret, catId));
        return ret;
    }

    /**
     * Positioned on the first row like fetchContent; an empty category gives a cursor whose count
     * is 0.
     */
    public Cursor getAllContentByCategoryId(long catId) 
    {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, mCols, C_CATEGORY_ID + "=" + catId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * The category id is formatted into the SQL while the container id is bound, so catId 7 and
     * container "abc" run 'category_id=7 and container_id=?' with "abc" as the argument. This
     * cursor is returned unmoved.
     */
    public Cursor getContentByCatCon(long catId, String containerId) 
    {
        String criteria = String.format("%s=%d and %s=?", 
                C_CATEGORY_ID, catId, C_CONTAINER_ID);

        Cursor c =
            mDb.query(true, DATABASE_TABLE, mCols, criteria, 
                    new String[] {String.valueOf(containerId)}, null, null, null, null);
        return c;
    }

    public Cursor fetchAllContent() 
    {
        return mDb.query(DATABASE_TABLE, mCols, null, null, null, null, null);
    }

    public Cursor fetchContent(long rowId) throws SQLException 
    {
        Cursor mCursor =
            mDb.query(true, DATABASE_TABLE, mCols, C_ID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Moves every row of fromId to toId in one statement; true if at least one row changed.
     */
    public boolean updateCategory(long fromId, long toId) 
    {
        _log.info("Updating records...");
        ContentValues cv = new ContentValues();
        cv.put(C_CATEGORY_ID,  toId);
        return mDb.update(DATABASE_TABLE, cv, C_CATEGORY_ID + "=" + fromId, null) > 0;
    }

    /**
     * Rewrites every column except _id and category_id, so the entry keeps its category; the
     * device UDN comes from the argument, not the view model.
     */
    public boolean updateContent(int rowId, ContentViewModel cvm, String deviceUdn) 
    {
        _log.info("Updating record...");
        ContentValues cv = new ContentValues();
        cv.put(C_DEVICE_UDN,  deviceUdn);
        cv.put(C_CONTAINER_ID,  cvm.Id);
        cv.put(C_TITLE,  cvm.Title);
        cv.put(C_SUBTITLE,  cvm.Subtitle);
        cv.put(C_CLASS_NAME,  cvm.ClassName);
        cv.put(C_TYPE,  cvm.Type.getDefaultMessage());
        cv.put(C_SVR_NAME,  cvm.ServerName);
        cv.put(C_PATH, cvm.Path);
        cv.put(C_MIME_TYPE,  cvm.MimeType_2);
        cv.put(C_RESOURCE_URI,  cvm.ResourceUri);
        cv.put(C_ARTWORK_URI,  cvm.ArtworkUri);
        return mDb.update(DATABASE_TABLE, cv, C_ID + "=" + rowId, null) > 0;
    }
}
