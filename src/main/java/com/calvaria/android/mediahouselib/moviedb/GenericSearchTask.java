/*
 * Runs one TMDb lookup on an AsyncTask background thread and reports the outcome to an
 * IGenericSearchEvents listener on the UI thread. doInBackground checks the request, then switches
 * on SearchStyle to one fetcher. The fetcher stores its results in _searchResults or
 * _mvmInfoResults and returns a status code. onPostExecute routes on that code: SUCCESS hands over
 * the list, SUCCESS_IN_MOVIE_INFO hands over the single movie view model, and any other code
 * reports a failure together with the original request. The fields are written in the background
 * and read afterwards in onPostExecute, which AsyncTask runs only after doInBackground has
 * returned.
 */
package com.calvaria.android.mediahouselib.moviedb;

import android.os.AsyncTask;

import com.calvaria.android.mediahouselib.viewmodel.MovieSearchViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;
import com.calvaria.android.tmdb.MovieDbException;
import com.calvaria.android.tmdb.TheMovieDb;
import com.calvaria.android.tmdb.model.Artwork;
import com.calvaria.android.tmdb.model.MovieDb;
import com.calvaria.android.tmdb.model.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GenericSearchTask extends AsyncTask<MovieSearchViewModel, Long, Long> {

    /**
     * Negative codes are failures and reach the listener unchanged as onSearchFailed's reasonCode;
     * 0 and 1 are successes that select which completion callback runs.
     */
    public static final int FAILED_NO_ONLINE_INFO = -1;
    public static final int FAILED_INVALID_SEARCH_INPUT = -2;
    public static final int FAILED_NULL_TMDB = -3;
    public static final int FAILED_UNKNOWN_SEARCH_CRITERIA = -4;
    public static final int FAILED_UNKNOWN_EXCEPTION = -5;

    public static final int SUCCESS = 0;
    public static final int SUCCESS_IN_MOVIE_INFO = 1;

    private final Logger _log = Logger.getLogger(GenericSearchTask.class.getSimpleName());
    private final IGenericSearchEvents _listener;
    /**
     * Checked in doInBackground; a null client ends the search with FAILED_NULL_TMDB (-3) before
     * any fetch.
     */
    private TheMovieDb _tmdb;
    /**
     * Filled by the list fetchers (movies, posters, backdrops, actors) and read by onPostExecute
     * only when the code is SUCCESS.
     */
    private List<MovieSearchViewModel> _searchResults;
    /**
     * The request being served, kept so that onSearchFailed can hand it back to the listener.
     */
    private MovieSearchViewModel _msvm;
    /**
     * Filled only by getMovieInfo and read only on SUCCESS_IN_MOVIE_INFO.
     */
    private MovieViewModel _mvmInfoResults;

    public GenericSearchTask(IGenericSearchEvents listener, TheMovieDb tmdb) {
        _listener = listener;
        _tmdb = tmdb;
    }

    @Override
    protected Long doInBackground(MovieSearchViewModel... params) {
        Long retVal;
        // Only the first argument is used; any further ones are ignored.
        _msvm = params[0];

        // Validity is checked before the client, so a bad request reports -2 even when the client
        // is also null.
        if (_msvm == null || !_msvm.isValid()) {
            _log.error("Null or invalid msvm, bailing out.");
            retVal = (long) FAILED_INVALID_SEARCH_INPUT;
        } else if (_tmdb == null) {
            _log.error("Tmdb is NULL in inner scope should NEVER HAPPEN...");
            retVal = (long) FAILED_NULL_TMDB;
        } else {
            // StringUtils.defaultString logs a null SearchName, as in a lookup by id, as an empty
            // string instead of "null".
            _log.info(String.format("SearchCriteria: %s; SearchName: %s; SearchId: %d, Search Language: %s",
                    _msvm.SearchStyle.getDisplayName(), StringUtils.defaultString(_msvm.SearchName), _msvm.SearchId, _msvm.Language));
            // Every exception from a fetcher, MovieDbException included, becomes
            // FAILED_UNKNOWN_EXCEPTION (-5); only its message is logged, and the listener sees
            // just the code.
            try {
                switch (_msvm.SearchStyle) {
                    case MOVIEINFO:
                        retVal = getMovieInfo(_msvm);
                        break;
                    case MOVIES:
                        retVal = searchMovies(_msvm);
                        break;
                    case POSTERS:
                        retVal = getPosters(_msvm);
                        break;
                    case BACKDROPS:
                        retVal = getBackdrops(_msvm);
                        break;
                    case ACTORS:
                        retVal = getActors(_msvm);
                        break;
                    case TRAILERS:
                        retVal = getTrailers(_msvm);
                        break;
                    // Reached for any SearchStyle constant not listed above, which yields code -4.
                    default:
                        _log.error("Unknown search style: " + _msvm.SearchStyle.getDisplayName());
                        retVal = (long) FAILED_UNKNOWN_SEARCH_CRITERIA;
                        break;
                }
            } catch (Exception ex) {
                _log.error(String.format("Exception msg: %s", ex.getMessage()));
                retVal = (long) FAILED_UNKNOWN_EXCEPTION;
            }
        }

        return retVal;
    }

    private Long getTrailers(MovieSearchViewModel msvm) {
        return null;
    }

    /**
     * Returns SUCCESS_IN_MOVIE_INFO rather than SUCCESS, so onPostExecute calls
     * onMovieInfoSearchComplete with the single view model and leaves _searchResults untouched.
     */
    private Long getMovieInfo(MovieSearchViewModel msvm) throws MovieDbException {
        MovieDb mdb = _tmdb.getMovieInfo(msvm.SearchId, msvm.Language);
        _mvmInfoResults = new MovieViewModel(mdb);
        return (long) SUCCESS_IN_MOVIE_INFO;
    }

    /**
     * Fetches the cast by movie id. A null or empty cast gives FAILED_NO_ONLINE_INFO; otherwise
     * each Person is wrapped as an ACTORS entry.
     */
    private Long getActors(MovieSearchViewModel msvm) throws MovieDbException {
        Long retVal;
        List<Person> result = _tmdb.getMovieCasts(msvm.SearchId);

        if (result == null || result.size() == 0) {
            _log.warn(String.format("No actors in moviedb for movie id: %d", msvm.SearchId));
            retVal = (long) FAILED_NO_ONLINE_INFO;
        } else {
            _log.info(String.format("search actors for '%d' got list size = %d", msvm.SearchId, result.size()));
            // A fresh list is built on each successful call, so results from an earlier run of
            // this instance are not mixed in.
            _searchResults = new ArrayList<>();
            for (Person person : result) {
                _searchResults.add(new MovieSearchViewModel(MovieSearchStyle.ACTORS, person));
            }
            retVal = (long) SUCCESS;
        }

        return retVal;
    }

    private Long getBackdrops(MovieSearchViewModel msvm) throws MovieDbException {
        Long retVal;
        // The first fetch passes an empty language string. For a device whose language is not
        // "en", a second fetch in that language is added, so a "de" device gets both result sets
        // in one list.
        List<Artwork> result = _tmdb.getMovieBackdrops(msvm.SearchId, "");

        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("en")) {
            _log.info("Go for language specific images: " + lang);
            // When the first fetch returned null, the language-specific result replaces it instead
            // of being appended.
            if (result == null) {
                result = _tmdb.getMovieBackdrops(msvm.SearchId, lang);
            } else {
                List<Artwork> resLang = _tmdb.getMovieBackdrops(msvm.SearchId, lang);
                result.addAll(resLang);
            }
        }

        // The check runs after both fetches, so the call reports -1 only when neither fetch
        // produced an image.
        if (result == null || result.size() == 0) {
            _log.warn(String.format("No backdrops in moviedb for movie id: %d", msvm.SearchId));
            retVal = (long) FAILED_NO_ONLINE_INFO;
        } else {
            _log.info(String.format("search backdrop for '%d' got list size = %d", msvm.SearchId, result.size()));
            _searchResults = new ArrayList<>();
            for (Artwork art : result) {
                _searchResults.add(new MovieSearchViewModel(MovieSearchStyle.BACKDROPS, art));
            }
            retVal = (long) SUCCESS;
        }

        return retVal;
    }

    /**
     * Follows the same two-fetch language rule and the same result codes as getBackdrops, but for
     * posters.
     */
    private Long getPosters(MovieSearchViewModel msvm) throws MovieDbException {
        Long retVal;
        List<Artwork> result = _tmdb.getMoviePosters(msvm.SearchId, "");
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("en")) {
            _log.info("Go for language specific images: " + lang);
            if (result == null) {
                result = _tmdb.getMoviePosters(msvm.SearchId, lang);
            } else {
                List<Artwork> resLang = _tmdb.getMoviePosters(msvm.SearchId, lang);
                result.addAll(resLang);
            }
        }

        if (result == null || result.size() == 0) {
            _log.warn(String.format("No posters in moviedb for movie id: %d", msvm.SearchId));
            retVal = (long) FAILED_NO_ONLINE_INFO;
        } else {
            _log.info(String.format("search poster for '%d' got list size = %d", msvm.SearchId, result.size()));
            _searchResults = new ArrayList<>();
            for (Artwork art : result) {
                _searchResults.add(new MovieSearchViewModel(MovieSearchStyle.POSTERS, art));
            }
            retVal = (long) SUCCESS;
        }

        return retVal;
    }

    private Long searchMovies(MovieSearchViewModel msvm) throws MovieDbException {

        Long retVal;
        // Searches by name in the request's language. Each hit is wrapped as a MOVIES entry that
        // carries that same Language value.
        List<MovieDb> movieList = _tmdb.searchMovie(msvm.SearchName, msvm.Language, true);

        if (movieList == null || movieList.size() == 0) {
            _log.warn(String.format("No info in moviedb for movieName: %s", msvm.SearchName));
            retVal = (long) FAILED_NO_ONLINE_INFO;
        } else {
            _log.info(String.format("search movie '%s' got list size = %d", msvm.SearchName, movieList.size()));
            _searchResults = new ArrayList<>();
            for (MovieDb mdb : movieList) {
                _searchResults.add(new MovieSearchViewModel(MovieSearchStyle.MOVIES, mdb, msvm.Language));
            }
            retVal = (long) SUCCESS;
        }

        return retVal;
    }

    /**
     * Runs on the UI thread with the code from doInBackground. With no listener the outcome is
     * dropped, and only the log records it.
     */
    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // The code is narrowed to int for comparison; for example, -1 from an empty search leads
        // to onSearchFailed(_msvm, -1).
        int res = result.intValue();
        if (_listener != null) {
            if (res == SUCCESS) {
                _listener.onSearchComplete(_searchResults);
            } else if (res == SUCCESS_IN_MOVIE_INFO) {
                _listener.onMovieInfoSearchComplete(_mvmInfoResults);
            } else {
                _listener.onSearchFailed(_msvm, res);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the listener gets no
     * callback from this task, only a log line.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        _log.info(String.format("Thread Cancelled."));
    }

}
