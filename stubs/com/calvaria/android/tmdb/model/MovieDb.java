/*
 * Stand-in for the maker's TMDb client library (not served): a movie of the local catalogue. Search
 * hits carry the short form (no genres, runtime 0); TheMovieDb.getMovieInfo gives the full record.
 */
package com.calvaria.android.tmdb.model;

import java.util.ArrayList;
import java.util.List;

public class MovieDb {

    private int id;
    private String title;
    private String originalTitle;
    private String originalLanguage;
    private String releaseDate;
    private String overview;
    private String tagline;
    private int runtime;
    private float voteAverage;
    private int voteCount;
    private float popularity;
    private boolean adult;
    private String posterPath;
    private String backdropPath;
    private List<Genre> genres = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /** Title in the language asked for, else the English one. */
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getOriginalTitle() { return originalTitle; }
    public void setOriginalTitle(String originalTitle) { this.originalTitle = originalTitle; }
    public String getOriginalLanguage() { return originalLanguage; }
    public void setOriginalLanguage(String originalLanguage) { this.originalLanguage = originalLanguage; }
    /** "yyyy-MM-dd". */
    public String getReleaseDate() { return releaseDate; }
    public void setReleaseDate(String releaseDate) { this.releaseDate = releaseDate; }
    public String getOverview() { return overview; }
    public void setOverview(String overview) { this.overview = overview; }
    public String getTagline() { return tagline; }
    public void setTagline(String tagline) { this.tagline = tagline; }
    /** Minutes; 0 when unknown. */
    public int getRuntime() { return runtime; }
    public void setRuntime(int runtime) { this.runtime = runtime; }
    /** Rating from 0 to 10. */
    public float getVoteAverage() { return voteAverage; }
    public void setVoteAverage(float voteAverage) { this.voteAverage = voteAverage; }
    public int getVoteCount() { return voteCount; }
    public void setVoteCount(int voteCount) { this.voteCount = voteCount; }
    public float getPopularity() { return popularity; }
    public void setPopularity(float popularity) { this.popularity = popularity; }
    public boolean isAdult() { return adult; }
    public void setAdult(boolean adult) { this.adult = adult; }
    /** Image path ("/xyz.jpg") for TheMovieDb.createImageUrl. */
    public String getPosterPath() { return posterPath; }
    public void setPosterPath(String posterPath) { this.posterPath = posterPath; }
    public String getBackdropPath() { return backdropPath; }
    public void setBackdropPath(String backdropPath) { this.backdropPath = backdropPath; }
    public List<Genre> getGenres() { return genres; }
    public void setGenres(List<Genre> genres) { this.genres = genres; }

    @Override
    public String toString() {
        return String.format("%d %s (%s)", id, title, releaseDate);
    }
}
