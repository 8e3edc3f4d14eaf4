/*
 * Callbacks from a search task: a list of results, a single movie's details, or a failure with the
 * request and a reason code, plus a cancellation hook.
 */
package com.calvaria.android.mediahouselib.moviedb;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieSearchViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;

import java.util.List;

public interface IGenericSearchEvents {
    void onSearchComplete(List<MovieSearchViewModel> result);
    void onMovieInfoSearchComplete(MovieViewModel mvm);
    void onSearchFailed(MovieSearchViewModel msvm, int reasonCode);
    void onSearchCancelled(ContentViewModel cvm);
}
