package com.calvaria.android.mediahouselib.moviedb;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.List;

/**
 * Queued movie-info retrieval. Only one item runs at a time; the rest wait until the active one
 * completes, fails or is cancelled.
 */
public interface IMovieDbService {

    /**
     * Init service
     *
     * @return true if the service is initialized
     */
    boolean isInit();

    /**
     * Register consumer for feedback
     *
     * @param listener
     */
    void registerEventListener(IMovieDbServiceEvents listener);

    /**
     * Start or add one entry to MovieInfo Retrieval queue
     *
     * @param cvm
     */
    void beginMovieInfoRetrieval(ContentViewModel cvm);

    /**
     * Start or add a set of entries to Info Retrieval queue
     *
     * @param movies
     */
    void beginMoviesInfoRetrieval(List<ContentViewModel> movies);

    /**
     * Cancel all Info Retrievals, clear queues
     */
    void cancelMovieInfoRetrievals();

    /**
     * Snapshot of the current position, the total count and the active item.
     */
    RetrievalStats getRetrievalStats();
}
