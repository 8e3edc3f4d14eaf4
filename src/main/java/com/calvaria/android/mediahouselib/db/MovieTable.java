/*
 * Stores MovieViewModel objects as rows of the movie SQLite table. The string constants define the
 * schema and its upgrade, instance methods turn a model into ContentValues for an insert or
 * update, and reads rebuild models from rows filtered by source id. Each public static helper
 * creates a fresh MovieTable, calls open, runs one instance method and closes it in a finally
 * block. Any exception is logged and swallowed, so the caller gets a default instead: an empty or
 * partial map, a zero count or an unchanged Id. The row id that saveMovieinDb stores in mvm.Id is
 * what updateMovieByModel later matches on.
 */
package com.calvaria.android.mediahouselib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MovieTable extends BaseTable {
	private static final String DATABASE_TABLE = "movie";

	public static final String C_ID = "_id";
	public static final String C_SOURCE_ID = "source_id";
	public static final String C_CONTENT_ID = "content_id";
	public static final String C_CONTAINER_ID = "container_id";
	public static final String C_PROVIDER_ID = "provider_id";
	public static final String C_PROVIDER_TYPE = "provider_type";
	public static final String C_NAME = "name";
	public static final String C_RELEASE_DATE = "release_date";
	public static final String C_RUNTIME = "runtime";
	public static final String C_DESCRIPTION = "description";
	public static final String C_STAR_RATING = "star_rating";
	public static final String C_GENRE = "genre";
	public static final String C_POSTER_PATH = "poster";
	public static final String C_BACKDROP_PATH = "backdrop";
	public static final String C_TIMES_USED = "times_used";
	public static final String C_DATE_CREATED = "date_created";
	public static final String C_DATE_LAST_ACCESSED = "date_last_accessed";
	
	/**
	 * Both date columns default to strftime('%s','now'), the current Unix time in seconds, and
	 * times_used defaults to 0, which is why createMovie never sets the dates; an insert carrying
	 * null in any not null column, such as name, description or poster, fails.
	 */
	public static final String TABLE_CREATE =
		    "create table " +
        DATABASE_TABLE + " (" +
        C_ID + " integer primary key autoincrement, " +
        C_SOURCE_ID + " integer not null, " +
        C_CONTENT_ID + " integer, " +
        C_CONTAINER_ID + " text not null, " +
        C_PROVIDER_ID + " text not null, " +
        C_PROVIDER_TYPE + " integer not null, " +
        C_NAME + " text not null, " +
        C_RELEASE_DATE + " text, " +
        C_RUNTIME + " text, " +
        C_DESCRIPTION + " text not null, " +
        C_STAR_RATING + " text, " +
        C_GENRE + " text, " +
        C_POSTER_PATH + " text not null, " +
        C_BACKDROP_PATH + " text, " +
        C_TIMES_USED + " integer not null default 0, " +
        C_DATE_CREATED + " integer not null default (strftime('%s','now')), " +
        C_DATE_LAST_ACCESSED + " integer not null default (strftime('%s','now'))  " +
        ");";
	
	public static final String TABLE_DROP = 
		    "drop table if exists " +
	        DATABASE_TABLE;
	
	/**
	 * Adds the genre column to an existing table.
	 */
	public static final String DATABASE_ALTER_103 = 
	    "alter table " +
	    DATABASE_TABLE + " " +
	    "add column " +
	    C_GENRE + " " +
	    "text;";
    
    /**
     * Projection used by getAllBySourceId; the cursor returns its columns in this order, so
     * anything reading that cursor by index depends on it.
     */
    private final String[] mCols = new String[] {
    		C_ID ,
            C_SOURCE_ID ,
            C_CONTENT_ID,
            C_CONTAINER_ID,
            C_PROVIDER_ID,
            C_PROVIDER_TYPE,
            C_NAME ,
            C_RELEASE_DATE ,
            C_RUNTIME ,
            C_DESCRIPTION ,
            C_STAR_RATING ,
            C_GENRE ,
            C_POSTER_PATH,
            C_BACKDROP_PATH,
            C_TIMES_USED ,
            C_DATE_CREATED ,
            C_DATE_LAST_ACCESSED
    };
    
    public MovieTable(Context ctx) {
        super(ctx);
    }
    
    /**
     * Sets every column except _id, which SQLite assigns through autoincrement, and the two date
     * columns, which take their defaults; returns the new row id, or -1 when the insert fails.
     */
    public long createMovie(MovieViewModel mvm) {
        ContentValues cv = new ContentValues();
        cv.put(C_SOURCE_ID, mvm.SourceId);
        cv.put(C_CONTENT_ID, mvm.ContentId);
        cv.put(C_CONTAINER_ID, mvm.ContainerId);
        cv.put(C_PROVIDER_ID, mvm.ProviderId);
        cv.put(C_PROVIDER_TYPE, mvm.ProviderType.getKey());
        cv.put(C_NAME, mvm.Name);
        cv.put(C_RELEASE_DATE, mvm.ReleaseDate);
        cv.put(C_RUNTIME, mvm.Runtime);
        cv.put(C_DESCRIPTION, mvm.Description);
        cv.put(C_STAR_RATING, mvm.Stars);
        cv.put(C_GENRE, mvm.Genre);
        cv.put(C_POSTER_PATH, mvm.PosterPath);
        cv.put(C_BACKDROP_PATH, mvm.BackdropPath);
        cv.put(C_TIMES_USED, mvm.TimesUsed);
        return mDb.insert(DATABASE_TABLE, null, cv);
    }
    
    /**
     * Overwrites every model-backed column of one row, including source, content and container ids
     * and times_used, and leaves the date columns alone; the where clause is built from a long, so
     * no quoting is needed, and the result is true only when at least one row matched.
     */
    public boolean updateMovie(long rowId, MovieViewModel mvm) {
        _log.info("Updating record..." + mvm.Name);
        ContentValues cv = new ContentValues();
        cv.put(C_SOURCE_ID, mvm.SourceId);
        cv.put(C_CONTENT_ID, mvm.ContentId);
        cv.put(C_CONTAINER_ID, mvm.ContainerId);
        cv.put(C_PROVIDER_ID, mvm.ProviderId);
        cv.put(C_PROVIDER_TYPE, mvm.ProviderType.getKey());
        cv.put(C_NAME, mvm.Name);
        cv.put(C_RELEASE_DATE, mvm.ReleaseDate);
        cv.put(C_RUNTIME, mvm.Runtime);
        cv.put(C_DESCRIPTION, mvm.Description);
        cv.put(C_STAR_RATING, mvm.Stars);
        cv.put(C_GENRE, mvm.Genre);
        cv.put(C_POSTER_PATH, mvm.PosterPath);
        cv.put(C_BACKDROP_PATH, mvm.BackdropPath);
        cv.put(C_TIMES_USED, mvm.TimesUsed);
        return mDb.update(DATABASE_TABLE, cv, C_ID + "=" + rowId, null) > 0;
    }
    
    /**
     * Unlike updateMovie, this leaves source id, content id, container id and times_used untouched
     * and rewrites only the provider and descriptive columns of an existing row.
     */
    private boolean updateMovieByModel(long rowId, MovieViewModel mvm) {
        _log.info(String.format("Updating movie %s, id %d", mvm.Name, rowId));
        ContentValues cv = new ContentValues();
        cv.put(C_PROVIDER_ID, mvm.ProviderId);
        cv.put(C_PROVIDER_TYPE, mvm.ProviderType.getKey());
        cv.put(C_NAME, mvm.Name);
        cv.put(C_RELEASE_DATE, mvm.ReleaseDate);
        cv.put(C_RUNTIME, mvm.Runtime);
        cv.put(C_DESCRIPTION, mvm.Description);
        cv.put(C_STAR_RATING, mvm.Stars);
        cv.put(C_GENRE, mvm.Genre);
        cv.put(C_POSTER_PATH, mvm.PosterPath);
        cv.put(C_BACKDROP_PATH, mvm.BackdropPath);
        return mDb.update(DATABASE_TABLE, cv, C_ID + "=" + rowId, null) > 0;
    }
    
    /**
     * Changes only the poster column; a rowId with no matching row, such as -1 from a failed
     * insert, makes this return false.
     */
    private boolean updatePoster(long rowId, String posterPath) {
        _log.info(String.format("Updating poster %s, id %d", posterPath, rowId));
        ContentValues cv = new ContentValues();
        cv.put(C_POSTER_PATH, posterPath);
        return mDb.update(DATABASE_TABLE, cv, C_ID + "=" + rowId, null) > 0;
    }
    
    private boolean updateBackdrop(long rowId, String backdropPath) {
        _log.info(String.format("Updating backdrop %s, id %d", backdropPath, rowId));
        ContentValues cv = new ContentValues();
        cv.put(C_BACKDROP_PATH, backdropPath);
        return mDb.update(DATABASE_TABLE, cv, C_ID + "=" + rowId, null) > 0;
    }
    
    /**
     * Returns false when the source had no movies to remove.
     */
    public boolean deleteAllBySourceId(long sourceId) {
        _log.info(String.format("Deleting movies in db with source Id %d...", sourceId));
        return mDb.delete(DATABASE_TABLE, C_SOURCE_ID + "=" + sourceId, null) > 0;
    }
    
    /**
     * Counts rows whose provider_type equals the key that createMovie stores from
     * ProviderType.getKey().
     */
    private long getCountByProviderType(int pType) {
        _log.info(String.format("Getting count in movie table for provider type %d...", pType));
        String query = String.format("select count(*) from %s where %s=%d", DATABASE_TABLE, C_PROVIDER_TYPE, pType);
        return longForQuery(mDb, query);
    }
    
    /**
     * The first true asks for distinct rows, and the cursor is moved to its first row before it is
     * returned, so a caller can read it at once.
     */
    private Cursor getAllBySourceId(long sourceId) throws SQLException {
        Cursor mCursor =
            mDb.query(
                true, 
                DATABASE_TABLE,
                mCols,
                C_SOURCE_ID + "=" + sourceId,
                null,
                null,
                null,
                null,
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public static Map<String, MovieViewModel> getAllBySourceId(long sourceId, Context ctx) {
        // Keyed by ContainerId, so two rows with the same container id collapse to the one read
        // last; java.util.HashMap rounds the 149 capacity up to 256 buckets, which hold 192
        // entries before a resize.
        Map<String, MovieViewModel> mvmMap = new HashMap<String, MovieViewModel>(149, 0.75f);
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        Cursor c = null;
        try {
            c = mt.getAllBySourceId(sourceId);
            // moveToFirst returns false on an empty result, which gives an empty map; an exception
            // part way through returns whatever was added so far.
            if (c != null && c.moveToFirst()) {
                do {
                    MovieViewModel mvm = new MovieViewModel(c, ctx);
                    mvmMap.put(mvm.ContainerId, mvm);
                } while (c.moveToNext());
            }
        }
        catch (Exception e) {
            _log.error("Failure in getAllBySourceId " + e.getMessage(), e);
        }
        finally {
            if (c != null)
                c.close();
            mt.close();
        }
        return mvmMap;
    }
    
    /**
     * The new row id is kept in mvm.Id (-1 when the insert failed), so later poster, backdrop and
     * info updates find the row.
     */
    public static void saveMovieinDb(MovieViewModel mvm, Context ctx) {
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        try {
            // If createMovie throws, mvm.Id keeps its earlier value rather than becoming -1.
            mvm.Id = mt.createMovie(mvm);
        }
        catch (Exception e) {
            _log.error(String.format("Failure in saving movie (%s) in db. Error: %s", mvm.Name, e.getMessage()), e);
        }
        finally {
            mt.close();
        }
    }
    
    /**
     * The update's boolean result is dropped, so callers cannot tell whether a row changed.
     */
    public static void updateMovieInDb(long rowId, MovieViewModel mvm, Context ctx) {
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        try {
            mt.updateMovie(rowId, mvm);
        }
        catch (Exception e) {
            _log.error("Failure in updateMovieInDb " + e.getMessage(), e);
        }
        finally {
            mt.close();
        }
    }
    
    /**
     * Must follow saveMovieinDb for the same model, since the row is found through mvm.Id; an Id
     * of -1 updates nothing.
     */
    public static void updateMovieByModel(MovieViewModel mvm, Context ctx) {
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        try {
            mt.updateMovieByModel(mvm.Id, mvm);
        }
        catch (Exception e) {
            _log.error("Failure in updateMovieByModel " + e.getMessage(), e);
        }
        finally {
            mt.close();
        }
    }
    
    public static void updatePoster(long rowId, String posterPath, Context ctx) {
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        try {
            mt.updatePoster(rowId, posterPath);
        }
        catch (Exception e) {
            _log.error("Failure in updatePoster " + e.getMessage(), e);
        }
        finally {
            mt.close();
        }
    }
    
    public static void updateBackdrop(long rowId, String backdropPath, Context ctx) {
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        try {
            mt.updateBackdrop(rowId, backdropPath);
        }
        catch (Exception e) {
            _log.error("Failure in updateBackdrop " + e.getMessage(), e);
        }
        finally {
            mt.close();
        }
    }
    
    /**
     * Returns 0 both when no rows match and when the query fails, because the failure is only
     * logged.
     */
    public static long getCountByProviderType(int pType, Context ctx) {
        long count = 0;
        MovieTable mt = new MovieTable(ctx);
        mt.open();
        try {
            count = mt.getCountByProviderType(pType);
        }
        catch (Exception e) {
            _log.error("Failure in getCountByProviderType " + e.getMessage(), e);
        }
        finally {
            mt.close();
        }
        return count;
    }
    
    /**
     * Static so that the static helpers can log through it as well as the instance methods.
     */
    static final Logger _log = Logger.getLogger(MovieTable.class.getSimpleName());
}
