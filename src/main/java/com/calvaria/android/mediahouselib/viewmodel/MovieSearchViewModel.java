package com.calvaria.android.mediahouselib.viewmodel;

import com.calvaria.android.mediahouselib.moviedb.MovieSearchStyle;
import com.calvaria.android.tmdb.model.Artwork;
import com.calvaria.android.tmdb.model.MovieDb;
import com.calvaria.android.tmdb.model.Person;

import org.apache.commons.lang3.StringUtils;

/**
 * A request to the online movie database (search by name, or look up by movie id), or one result
 * of it (a movie, an actor, a poster or a backdrop) shown in the search grid.
 */
public class MovieSearchViewModel {
    
    public MovieSearchStyle SearchStyle;
    // Movie name to search for (MOVIES)
    public String SearchName;
    // Movie id to look up, 0 when there is none
    public int SearchId;
    // ISO 639-1 code, "" for the default language
    public String Language;
    
    // Result for display
    public String Title;
    public String SubTitle;
    public String Description;
    // Image path for TheMovieDb.createImageUrl: poster, profile or the artwork itself
    public String ImagePath;
    
    private MovieSearchViewModel(MovieSearchStyle style) {
        SearchStyle = style;
        SearchName = "";
        SearchId = 0;
        Language = "";
        Title = "";
        SubTitle = "";
        Description = "";
        ImagePath = "";
    }
    
    /**
     * A look up by movie id: posters, backdrops, actors, trailers or the movie's info.
     */
    public MovieSearchViewModel(MovieSearchStyle style, int searchId) {
        this(style);
        SearchId = searchId;
    }
    
    /**
     * A search by movie name in a language ("" for the default).
     */
    public MovieSearchViewModel(MovieSearchStyle style, String searchName, String language) {
        this(style);
        SearchName = StringUtils.defaultString(searchName).trim();
        Language = StringUtils.defaultString(language);
    }
    
    /**
     * A follow-up request for a result, e.g. the movie info of a found movie, in its language.
     */
    public MovieSearchViewModel(MovieSearchStyle style, MovieSearchViewModel msvm) {
        this(style);
        SearchId = msvm.SearchId;
        SearchName = msvm.SearchName;
        Language = msvm.Language;
        Title = msvm.Title;
        SubTitle = msvm.SubTitle;
        Description = msvm.Description;
        ImagePath = msvm.ImagePath;
    }
    
    /**
     * A found movie; its language is the one searched in.
     */
    public MovieSearchViewModel(MovieSearchStyle style, MovieDb mdb, String language) {
        this(style);
        SearchId = mdb.getId();
        SearchName = StringUtils.defaultString(mdb.getTitle());
        Language = StringUtils.defaultString(language);
        Title = SearchName;
        SubTitle = StringUtils.defaultString(mdb.getReleaseDate());
        Description = StringUtils.defaultString(mdb.getOverview());
        ImagePath = StringUtils.defaultString(mdb.getPosterPath());
    }
    
    /**
     * An actor of the movie: name, role and profile picture.
     */
    public MovieSearchViewModel(MovieSearchStyle style, Person person) {
        this(style);
        SearchId = person.getId();
        Title = StringUtils.defaultString(person.getName());
        SubTitle = StringUtils.defaultString(person.getCharacter());
        ImagePath = StringUtils.defaultString(person.getProfilePath());
    }
    
    /**
     * A poster or backdrop of the movie.
     */
    public MovieSearchViewModel(MovieSearchStyle style, Artwork artwork) {
        this(style);
        ImagePath = StringUtils.defaultString(artwork.getFilePath());
        Language = StringUtils.defaultString(artwork.getLanguage());
        if (artwork.getWidth() > 0 && artwork.getHeight() > 0) {
            SubTitle = String.format("%dx%d", artwork.getWidth(), artwork.getHeight());
        }
    }
    
    /**
     * A request that can be sent: a name to search for MOVIES, a movie id for every other style.
     */
    public boolean isValid() {
        if (SearchStyle == null) {
            return false;
        }
        if (SearchStyle == MovieSearchStyle.MOVIES) {
            return !StringUtils.isBlank(SearchName);
        }
        return SearchId > 0;
    }
    
    @Override
    public String toString() {
        return String.format("%s: %s", SearchStyle, StringUtils.isEmpty(Title) ? SearchName : Title);
    }
}
