package com.calvaria.android.mediahouselib.browse;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.List;

/**
 * Receiver of browse and search results. The browse and search helpers call these methods from
 * their own threads, so implementations hand UI work to a handler.
 */
public interface IBrowseContent {

    /**
     * One entry (container or item) of a received page.
     */
    void onAddContent(ContentViewModel cvm);

    /**
     * A browse or search failed. The message is the one the UPnP stack gave, may be empty.
     */
    void onFailure(String msg);

    /**
     * Called after the entries of one received page were handed to onAddContent, with the number
     * of entries the server returned for that page (0 after a failure or an empty page).
     */
    void onPostReceive(int contentSize);

    /**
     * A page came back empty.
     */
    void NoResult();

    /**
     * The whole collected result of a recursive walk, in its final order.
     */
    void onDone(List<ContentViewModel> cvmList);
}
