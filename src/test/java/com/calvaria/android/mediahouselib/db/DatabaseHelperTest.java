package com.calvaria.android.mediahouselib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.TestHost;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.services();
    }

    /** A database file at the given version, made with the given statements, as an older app left it. */
    private SQLiteDatabase oldDatabase(int version, String... creates) {
        // getDatabasePath places the file where the table classes look for it, so opening them
        // finds this old file instead of creating a new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("mediahouse.db"), null);
        for (String sql : creates) {
            db.execSQL(sql);
        }
        // Sets the user_version that the open helper compares with its own to decide which upgrade
        // steps to run.
        db.setVersion(version);
        return db;
    }

    private static String columns(SQLiteDatabase db, String table) {
        // Column 1 of each table_info row is the column name; names are joined by single spaces.
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(1)).append(' ');
        }
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void version100DatabaseReaches103WithItsRowsInFavorites() {
        // Version 100: the content table without category_id (101), server_name and path (102).
        SQLiteDatabase db = oldDatabase(100, ContentTable.DATABASE_CREATE.replace(ContentTable.C_SVR_NAME + " text, ", "")
                .replace(ContentTable.C_PATH + " text, ", "").replace(ContentTable.C_CATEGORY_ID + " integer not null, ", ""));
        ContentValues cv = new ContentValues();
        cv.put(ContentTable.C_CONTAINER_ID, "Music");
        cv.put(ContentTable.C_TITLE, "Music");
        cv.put(ContentTable.C_TYPE, ContentType.CONTAINER.getDefaultMessage());
        cv.put(ContentTable.C_DEVICE_UDN, "uuid:server");
        db.insert("content", null, cv);
        // Closing releases the file so the upgrade runs on the next open.
        db.close();

        ContentTable ct = new ContentTable(ctx);
        ct.open();
        // The row, written with no category column, is found under the favourites category once
        // the upgrade has run.
        Cursor c = ct.getAllContentByCategoryId(CategoryTable.getFavoritesCategoryId(ctx));
        ContentViewModel cvm = new ContentViewModel(c);
        c.close();
        assertEquals("Music [Music] CONTAINER", cvm.toString());
        assertEquals(103, ct.mDb.getVersion());
        // The column list is the failure message, so a failing run shows what the table really
        // holds.
        assertTrue(columns(ct.mDb, "movie"), columns(ct.mDb, "movie").contains("genre"));
        ct.close();
    }

    @Test
    public void version102DatabaseGetsTheGenreColumnWithItsRowsKept() {
        // Version 102: today's content and category tables, the movie table before genre (103).
        SQLiteDatabase db = oldDatabase(102, ContentTable.DATABASE_CREATE, CategoryTable.TABLE_CREATE,
                MovieTable.TABLE_CREATE.replace(MovieTable.C_GENRE + " text, ", ""));
        CategoryTable.insertDefaults(db, "Rock", "Music", 2);
        ContentValues cv = new ContentValues();
        cv.put(MovieTable.C_SOURCE_ID, 7);
        cv.put(MovieTable.C_CONTAINER_ID, "Movies/Copper.Sky.2010.mp4");
        cv.put(MovieTable.C_PROVIDER_ID, "internal");
        cv.put(MovieTable.C_PROVIDER_TYPE, 0);
        cv.put(MovieTable.C_NAME, "Copper Sky 2010");
        cv.put(MovieTable.C_DESCRIPTION, "");
        cv.put(MovieTable.C_POSTER_PATH, "");
        db.insert("movie", null, cv);
        db.close();

        // The static lookup opens the database itself, which triggers the upgrade; the movie row
        // written before it can still be read by container id.
        assertEquals("Copper Sky 2010", MovieTable.getAllBySourceId(7, ctx).get("Movies/Copper.Sky.2010.mp4").Name);
        CategoryTable cat = new CategoryTable(ctx);
        cat.open();
        assertTrue(cat.isNameTaken("Rock"));
        assertEquals(103, cat.mDb.getVersion());
        // The new column comes last, as ALTER TABLE ADD COLUMN appends it.
        assertTrue(columns(cat.mDb, "movie").endsWith("genre"));
        cat.close();
    }
}
