package com.calvaria.android.mediahouselib.viewmodel;

import android.content.Context;
import android.database.Cursor;

import com.calvaria.android.mediahouselib.MovieInfoProvider;
import com.calvaria.android.mediahouselib.db.MovieTable;
import com.calvaria.android.tmdb.model.Genre;
import com.calvaria.android.tmdb.model.MovieDb;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Movie details of a content item, as kept in the movie table. Built from a table row, from the
 * server item alone (provider MediaServer, id "internal"), or from the online movie database.
 * Text columns that the table declares not null (name, description, poster) are never null here.
 */
public class MovieViewModel {
    
    /**
     * ProviderId of movie info built from the server item alone.
     */
    public static final String INTERNAL_PROVIDER_ID = "internal";
    
    // Row id in the movie table, -1 while not stored
    public long Id;
    // Content table row of the movie source this movie was found under
    public long SourceId;
    public long ContentId;
    // Content directory id of the movie's item or folder
    public String ContainerId;
    public String ProviderId;
    public MovieInfoProvider ProviderType;
    public String Name;
    // "yyyy-MM-dd"
    public String ReleaseDate;
    // Minutes
    public String Runtime;
    public String Description;
    // Rating out of 10, e.g. "7.4"
    public String Stars;
    // Names joined by ", "
    public String Genre;
    public String PosterPath;
    public String BackdropPath;
    public int TimesUsed;
    // Seconds since the epoch
    public long DateCreated;
    public long DateLastAccessed;
    
    private static final Logger _log = Logger.getLogger(MovieViewModel.class.getSimpleName());
    
    private MovieViewModel() {
        Id = -1;
        SourceId = -1;
        ContentId = -1;
        ProviderId = INTERNAL_PROVIDER_ID;
        ProviderType = MovieInfoProvider.MediaServer;
        Name = "";
        ReleaseDate = "";
        Runtime = "";
        Description = "";
        Stars = "";
        Genre = "";
        PosterPath = "";
        BackdropPath = "";
        TimesUsed = 0;
    }
    
    /**
     * A row of the movie table; the cursor must be on a row.
     */
    public MovieViewModel(Cursor c, Context ctx) {
        this();
        Id = getLong(c, MovieTable.C_ID, -1);
        SourceId = getLong(c, MovieTable.C_SOURCE_ID, -1);
        ContentId = getLong(c, MovieTable.C_CONTENT_ID, -1);
        ContainerId = getString(c, MovieTable.C_CONTAINER_ID, null);
        ProviderId = getString(c, MovieTable.C_PROVIDER_ID, INTERNAL_PROVIDER_ID);
        ProviderType = MovieInfoProvider.fromKey((int) getLong(c, MovieTable.C_PROVIDER_TYPE, MovieInfoProvider.MediaServer.getKey()));
        Name = getString(c, MovieTable.C_NAME, "");
        ReleaseDate = getString(c, MovieTable.C_RELEASE_DATE, "");
        Runtime = getString(c, MovieTable.C_RUNTIME, "");
        Description = getString(c, MovieTable.C_DESCRIPTION, "");
        Stars = getString(c, MovieTable.C_STAR_RATING, "");
        Genre = getString(c, MovieTable.C_GENRE, "");
        PosterPath = getString(c, MovieTable.C_POSTER_PATH, "");
        BackdropPath = getString(c, MovieTable.C_BACKDROP_PATH, "");
        TimesUsed = (int) getLong(c, MovieTable.C_TIMES_USED, 0);
        DateCreated = getLong(c, MovieTable.C_DATE_CREATED, 0);
        DateLastAccessed = getLong(c, MovieTable.C_DATE_LAST_ACCESSED, 0);
    }
    
    /**
     * Movie info from the server item alone: its cleaned name and nothing online. It keeps the
     * row id of the item's current movie info, so an update replaces that row.
     */
    public MovieViewModel(ContentViewModel cvm) {
        this();
        copyFromContent(cvm);
        Name = StringUtils.defaultString(cvm.movieName());
        if (StringUtils.isEmpty(Name)) {
            Name = StringUtils.defaultString(cvm.Title);
        }
    }
    
    /**
     * Movie info from the online movie database, not yet tied to a content item.
     */
    public MovieViewModel(MovieDb mdb) {
        this();
        ProviderId = String.valueOf(mdb.getId());
        ProviderType = MovieInfoProvider.Tmdb;
        Name = StringUtils.defaultString(mdb.getTitle());
        ReleaseDate = StringUtils.defaultString(mdb.getReleaseDate());
        Runtime = (mdb.getRuntime() > 0) ? String.valueOf(mdb.getRuntime()) : "";
        Description = StringUtils.defaultString(mdb.getOverview());
        Stars = String.format(Locale.US, "%.1f", mdb.getVoteAverage());
        Genre = joinGenres(mdb.getGenres());
        PosterPath = StringUtils.defaultString(mdb.getPosterPath());
        BackdropPath = StringUtils.defaultString(mdb.getBackdropPath());
    }
    
    /**
     * Movie info from the online movie database for a content item. The item's subtitle becomes
     * the movie's tagline when there is one.
     */
    public MovieViewModel(MovieDb mdb, ContentViewModel cvm) {
        this(mdb);
        copyFromContent(cvm);
        if (!StringUtils.isEmpty(mdb.getTagline())) {
            cvm.Subtitle = mdb.getTagline();
        }
    }
    
    /**
     * Takes over what ties movie info to its content item and its table row from earlier movie
     * info of the same item: row id, source, content and container ids, use count and dates.
     */
    public void CopyCvmPortions(MovieViewModel mvm) {
        if (mvm == null) {
            _log.warn("No earlier movie info to copy from");
            return;
        }
        Id = mvm.Id;
        SourceId = mvm.SourceId;
        ContentId = mvm.ContentId;
        ContainerId = mvm.ContainerId;
        TimesUsed = mvm.TimesUsed;
        DateCreated = mvm.DateCreated;
        DateLastAccessed = mvm.DateLastAccessed;
    }
    
    private void copyFromContent(ContentViewModel cvm) {
        if (cvm.MovieInfo != null) {
            CopyCvmPortions(cvm.MovieInfo);
        }
        if (cvm.ParentDbId > 0) {
            SourceId = cvm.ParentDbId;
        }
        if (cvm.DbId > 0) {
            ContentId = cvm.DbId;
        }
        if (cvm.Id != null) {
            ContainerId = cvm.Id;
        }
    }
    
    private static String joinGenres(List<Genre> genres) {
        if (genres == null || genres.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Genre genre : genres) {
            if (genre == null || StringUtils.isEmpty(genre.getName())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(genre.getName());
        }
        return sb.toString();
    }
    
    private static String getString(Cursor c, String column, String defaultValue) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? defaultValue : c.getString(index);
    }
    
    private static long getLong(Cursor c, String column, long defaultValue) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? defaultValue : c.getLong(index);
    }
    
    @Override
    public String toString() {
        return String.format("%s (%s:%s)", Name, ProviderType, ProviderId);
    }
}
