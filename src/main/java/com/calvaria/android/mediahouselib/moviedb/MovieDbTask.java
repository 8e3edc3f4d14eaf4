/*
 * Looks up movie metadata for one content item on a background thread and reports the outcome to a
 * listener. doInBackground checks the item, may search in the device language first, then falls
 * back to a second search. canUseFirstMovie tests the top hit with useMovieInfo and attaches a
 * MovieViewModel to the item. The returned status code decides in onPostExecute whether the
 * listener gets the complete or the failure callback.
 */
package com.calvaria.android.mediahouselib.moviedb;

import android.content.Context;
import android.os.AsyncTask;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;
import com.calvaria.android.tmdb.MovieDbException;
import com.calvaria.android.tmdb.TheMovieDb;
import com.calvaria.android.tmdb.model.MovieDb;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MovieDbTask extends AsyncTask<ContentViewModel, Long, Long> {

	
	static final String ENGLISH = "en";
	
	/**
	 * The codes are ordered so onPostExecute needs one comparison: SUCCESS (-5) and the three
	 * larger codes count as completion, and -6, -7 and -8 sit below it and are reported as
	 * failures.
	 */
	static final int SUCCESS 				=  -5;
	static final int SUCCESS_NAME_MISMATCH 	=  -2;
	static final int SUCCESS_NO_MOVIE_INFO 	=  -1;
	static final int SUCCESS_NOCALL         =  -3;
	
	static final int FAILED_EMPTY_MOVIE_NAME =  -6;
	static final int FAILED_UNKNOWN_EXCEPTION =  -8;
	
	static final int FAILED_NULL_TMDB        =  -7;
	
	private final Logger _log = Logger.getLogger(MovieDbTask.class.getSimpleName());
	
	private final IMovieDbServiceEvents _listener;
	private ContentViewModel _cvm;
	
	 private TheMovieDb _tmdb;
	
	public MovieDbTask(IMovieDbServiceEvents mListener, Context ctx, TheMovieDb tmdb) {
		_listener = mListener;
		_tmdb = tmdb;
		
	}

	@Override
	protected Long doInBackground(ContentViewModel... params) {
	
		// Only the first argument is used; it is kept in a field because canUseFirstMovie fills
		// its MovieInfo and onPostExecute passes it to the listener.
		_cvm = params[0];
        long result = 0L;
		
        if (_cvm == null || !_cvm.isMovieValid()) {
        	_log.error("Null cvm or empty value in movie name, bailing out.");
        	return (long) FAILED_EMPTY_MOVIE_NAME;
        }
                
        _log.info("Background movie info retrieval of title: " + _cvm.movieName());
       
        // Starting from a code other than SUCCESS makes the second search run whenever the locale
        // search is skipped.
        int retVal = SUCCESS_NOCALL;
                
        if (_tmdb == null) {
    			_log.error("Tmdb is NULL in inner scope should NEVER HAPPEN...");
    			return (long) FAILED_NULL_TMDB;
        }
        
		try {
				
			List<MovieDb> movieList;
			
			
			String langSearchDefault = Prefs.getLangSearchDefault();
						
			String callLang = Locale.getDefault().getLanguage();
			
			
			// The locale search runs only for a non-English device language when the English
			// preference is unset; with language "de" it searches with "de" first and keeps that
			// result only if canUseFirstMovie returns SUCCESS.
			if(! callLang.equals(ENGLISH) && ! langSearchDefault.equals(Prefs.VAL_LSD_ENGLISH)) {
				_log.info("Go for locale specific search first: " + callLang);
				movieList = _tmdb.searchMovie(_cvm.movieName(), callLang, true);
				retVal = canUseFirstMovie(movieList, callLang);
			} 
			
			if( callLang.equals(ENGLISH) || retVal != SUCCESS ) {

				_log.info("Go for english language movie search");
				movieList = _tmdb.searchMovie(_cvm.movieName(), "", true);
				retVal = canUseFirstMovie(movieList,"");
			}
			
		}
		catch (Exception e) {
			// Any exception from either search or from the detail fetch ends up here, so the
			// item's MovieInfo keeps whatever an earlier step assigned.
			_log.error(String.format("Exception msg: %s, on movieName: %s", e.getMessage(), _cvm.movieName()), e);
			return (long) FAILED_UNKNOWN_EXCEPTION;
		}
		
		result = (long) retVal;
		
		return result;
	}
	
	
	/**
	 * Only the first hit is checked; an empty result or a title mismatch still attaches a
	 * MovieViewModel built from the item alone, and only an accepted title leads to a detail fetch
	 * by id in the same language.
	 */
	private int canUseFirstMovie(final List<MovieDb> movieList, final String lang) throws MovieDbException {
	
		int retVal = SUCCESS;
		
		if(movieList == null || movieList.size() == 0) {
			
			_log.warn(String.format("No info in moviedb for movieName: %s",  _cvm.movieName()));
			_cvm.MovieInfo = new MovieViewModel(_cvm);
			return SUCCESS_NO_MOVIE_INFO;
		}
		
		_log.info(String.format("search movie '%s' got list size = %d", _cvm.movieName(), movieList.size()));
		
		MovieDb mdb = movieList.get(0);
		
		
		if( ! useMovieInfo(mdb.getTitle(), _cvm.movieName())) {
			
			_log.warn(String.format("FromSearch %s; FromServer %s, IGNORE...",
					mdb.getTitle(), _cvm.movieName()));	
			_cvm.MovieInfo = new MovieViewModel(_cvm);
			return SUCCESS_NAME_MISMATCH;
		} 
		
		mdb = _tmdb.getMovieInfo(mdb.getId(), lang);
		_cvm.MovieInfo = new MovieViewModel(mdb, _cvm);
        
        return retVal;
	}
	
	private boolean useMovieInfo(final String fromSearch, final String fromServer ) {
		boolean retVal = false;
		
		if(StringUtils.isEmpty(fromSearch)) {
			_log.info("what came from search is empty, IGNORE...");
		} else {
		
			int diff = StringUtils.getLevenshteinDistance(fromSearch, fromServer);
					
			// A hit is rejected only when the edit distance exceeds twice the server name's
			// length: "Up" allows 4, so "Upside Down Town" at distance 14 is ignored.
			if(diff > (fromServer.length() * 2) ){
				_log.info(String.format("Diff is %d, IGNORE...", diff));	
			} else {
				retVal = true;
			}			
		}
		
		return retVal;
			
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		
		int res = result.intValue();
		
		if (_listener != null) {
			
			if(res >= SUCCESS) {
				_listener.onInfoRetrievalComplete(_cvm);
			}
			else {
				_listener.onInfoRetrievalFailure(_cvm, res);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		
	}

	@Override
	protected void onCancelled() {
		// A cancelled task reaches this method instead of onPostExecute, so the listener gets no
		// callback.
		super.onCancelled();	
		
		_log.info(String.format("Thread Cancelled."));

	}

	
	
}
