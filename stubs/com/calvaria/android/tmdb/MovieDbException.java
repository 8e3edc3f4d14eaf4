/*
 * Stand-in for the maker's TMDb client library (not served): the error the stand-in client
 * (TheMovieDb) raises for a bad key, an unknown movie id, a bad image path or an unreadable catalogue.
 */
package com.calvaria.android.tmdb;

public class MovieDbException extends Exception {

    private static final long serialVersionUID = 1L;

    public MovieDbException(String message) {
        super(message);
    }

    public MovieDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
