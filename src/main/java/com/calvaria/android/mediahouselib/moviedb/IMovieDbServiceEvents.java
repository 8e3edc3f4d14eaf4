package com.calvaria.android.mediahouselib.moviedb;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

public interface IMovieDbServiceEvents {

    /**
     * Complete the MovieInfoRequest
     * @param cvm
     */
    void onInfoRetrievalComplete(ContentViewModel cvm);

    /**
     * Info Retrieval failed
     * @param cvm
     */
    void onInfoRetrievalFailure(ContentViewModel cvm, int failureReason);


    /**
     * Cancelled
     * @param cvm
     */
    void onInfoRetrievalCancelled(ContentViewModel cvm);

    /**
     * The downloading has started
     * @param cvm
     */
    void onInfoRetrievalStart(ContentViewModel cvm);

    /**
     * All queued info retrievals are done.
     */
    void onInfoRetrievalsDone();

    /**
     * Raised when an item waits behind an active retrieval instead of starting.
     */
    void onAddToRetrievalQueue(ContentViewModel cvm);

    /**
     * MovieDbServiceImpl passes two values: the 1-based position of the active item, then the
     * total.
     */
    void onTotalRetrievalProgress(long... values);

}
