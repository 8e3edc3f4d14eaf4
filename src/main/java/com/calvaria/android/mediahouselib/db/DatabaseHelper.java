/*
 * Creates and migrates the SQLite file behind the content, category and movie tables through
 * SQLiteOpenHelper. onCreate runs for a missing file and onUpgrade for a lower stored version. A
 * new database gets the full version 103 schema in one pass, while older ones go through the
 * upgradeTo steps. instance() hands out one shared helper.
 */
package com.calvaria.android.mediahouselib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvaria.android.mediahouselib.Category;

import org.apache.log4j.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mediahouse.db";
    private static final int VERSION_100 = 100;
    private static final int VERSION_101 = 101;
    private static final int VERSION_102 = 102;
    private static final int VERSION_103 = 103;
    private static final int DATABASE_VERSION = VERSION_103;
    
    private static DatabaseHelper _this;
    private final Logger _log = Logger.getLogger(DatabaseHelper.class.getSimpleName());

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build one helper; only the first call's Context is
     * passed to the helper.
     */
    static synchronized public DatabaseHelper instance(Context ctx) {
        if (_this == null) {
            _this = new DatabaseHelper(ctx);
        }
        return _this;
    }

    /**
     * The category table must exist before commonTo102 adds the Movie Source row. commonTo102
     * creates movie with genre, so a fresh database already matches version 103.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        _log.info(String.format("Creating DataBase: %s Version: %d", DATABASE_NAME, DATABASE_VERSION));
        db.execSQL(ContentTable.DATABASE_CREATE);
        createCategoryTable(db);
        commonTo102(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        _log.warn("Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data.");

        // Each step moves oldVersion forward, so a version 100 database runs the 101 and 102 steps
        // in that order. The 102 step makes the movie table with genre already, so only a version
        // 102 database runs the 103 step.
        if (oldVersion == VERSION_100) {
            upgradeTo101(db);
            oldVersion = VERSION_101;
        }
        if (oldVersion == VERSION_101) {
            upgradeTo102(db);
            oldVersion = VERSION_102;
        } else if (oldVersion == VERSION_102) {
            upgradeTo103(db);
        }
    }

    /**
     * Rebuilding discards the old category rows. The new Favorites id then becomes the default
     * category_id for existing content, so id 1 gives SQL ending in 'default 1;'. A failed lookup
     * would make -1 the default.
     */
    public void upgradeTo101(SQLiteDatabase db) {
        db.execSQL(CategoryTable.TABLE_DROP);
        createCategoryTable(db);
        int id = CategoryTable.getIdByName(db, Category.FAVORITES.getKey());
        String alterSql = String.format(ContentTable.DATABASE_ALTER, id);
        db.execSQL(alterSql);
    }

    /**
     * Shared by onCreate and upgradeTo102: adds the Movie Source system category and the movie
     * table, genre included.
     */
    public void commonTo102(SQLiteDatabase db) {
        CategoryTable.insertDefaults(db, Category.MOVIESOURCE.getKey(),
        Category.MOVIESOURCE.getValue(), -1);

        db.execSQL("create table movie (_id integer primary key autoincrement, source_id integer not null, "
                + "content_id integer, container_id text not null, provider_id text not null, "
                + "provider_type integer not null, name text not null, release_date text, runtime text, "
                + "description text not null, star_rating text, genre text, poster text not null, "
                + "backdrop text, times_used integer not null default 0, "
                + "date_created integer not null default (strftime('%s','now')), "
                + "date_last_accessed integer not null default (strftime('%s','now'))  );");
    }

    /**
     * Adds the movie pieces, then the server_name and path columns missing from version 101
     * content tables.
     */
    public void upgradeTo102(SQLiteDatabase db) {
        commonTo102(db);
        db.execSQL(ContentTable.DATABASE_ALTER_102a);
        db.execSQL(ContentTable.DATABASE_ALTER_102b);
    }

    /**
     * Adds genre to a movie table created without it.
     */
    public void upgradeTo103(SQLiteDatabase db) {
        db.execSQL("alter table movie add column genre text;");
    }

    /**
     * Music is inserted before its id is looked up because Last Played is stored as its child,
     * with Music's type; the three top-level rows get no parent.
     */
    private void createCategoryTable(SQLiteDatabase db) {
        db.execSQL(CategoryTable.TABLE_CREATE);
        CategoryTable.insertDefaults(db, Category.FAVORITES.getKey(),
        Category.FAVORITES.getValue(), -1);
        CategoryTable.insertDefaults(db, Category.MUSIC.getKey(),
        Category.MUSIC.getValue(), -1);
        CategoryTable.insertDefaults(db, Category.MOVIE.getKey(),
        Category.MOVIE.getValue(), -1);

        int id = CategoryTable.getIdByName(db, Category.MUSIC.getKey());
        CategoryTable.insertDefaults(db, CategoryTable.PL_LAST_PLAYED,
        Category.MUSIC.getValue(), id);
    }
}
