package com.calvaria.android.mediahouselib.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.GridView;

import com.calvaria.android.mediahouselib.ContentListAdapter;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.browse.BrowseContentAsync;
import com.calvaria.android.mediahouselib.browse.BrowseStyle;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.EnumSet;

import org.apache.log4j.Logger;

/**
 * Browse screen of the active media server. Shows the direct children of the container named by
 * the "ContainerId" extra ("0" is the root), one page at a time: the next page is asked for when
 * the grid is scrolled to its end. A container that is a movie source is browsed through
 * onMovieSourceClicked, which joins the stored movie info.
 */
public class BrowseContentActivity extends BrowseSearchContentActivity {

    private final Logger _log = Logger.getLogger(BrowseContentActivity.class.getSimpleName());

    /** Start position of the next page. */
    private int _nextStartPos = 0;
    /** A page browse of this screen is running (its onPostReceive is still to come). */
    private boolean _pageLoading = false;
    /** The last page was full, so the server may have more. */
    private boolean _hasMorePages = true;
    /** The first page has been asked for (once the UPnP service is connected). */
    private boolean _firstPageRequested = false;

    private final AbsListView.OnScrollListener onContentListScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // At the end of the grid (also when a short page fits the screen) the next page loads.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                loadNextPage();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _log.info("onCreate...");

        // The UI is built before onMyCreate, like the other content screens.
        GridView gridView = initializeUi();
        readExtras(getIntent());
        super.onMyCreate();

        registerForContextMenu(gridView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Browse is the first drawer entry.
        mNavigationView.getMenu().getItem(0).setChecked(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _log.info("onConfigurationChanged...");
    }

    private GridView initializeUi() {
        setTheme(R.style.AppTheme_A);

        getLayoutInflater().inflate(R.layout.content_layout, mFrameLayout);

        GridView contentListView = (GridView) findViewById(R.id.content_list);
        _contentListAdapter = new ContentListAdapter(this, R.layout.content_item_layout);
        contentListView.setAdapter(_contentListAdapter);

        contentListView.setOnItemClickListener(onContentListViewClick);
        contentListView.setOnScrollListener(onContentListScroll);

        DeviceViewModel dvm = getActiveMediaServer();
        if (dvm != null) {
            setTitle(dvm.getTitle());
            updateNavHeader(dvm.getTitle(), dvm.getIconUri());
        }
        return contentListView;
    }

    private void readExtras(Intent intent) {
        String containerId = intent.getStringExtra(SharedApiActivity.CONTAINER_ID);
        _containerId = (containerId == null) ? "0" : containerId;
        _inPhotoAlbum = SharedApiActivity.PHOTO_ALBUM_VAL.equals(intent.getStringExtra(SharedApiActivity.PHOTO_ALBUM_KEY));
        _log.info(String.format("Browse container %s (photo album: %b)", _containerId, _inPhotoAlbum));
    }

    @Override
    protected void onUPnPServiceReady() {
        super.onUPnPServiceReady();
        if (!_firstPageRequested) {
            _firstPageRequested = true;
            _movieSourceCvm = findMovieSource(_containerId);
            loadNextPage();
        }
    }

    /**
     * Asks for the next page unless one is loading or the last one was short.
     */
    private void loadNextPage() {
        if (!_firstPageRequested || _pageLoading || !_hasMorePages || _handler == null) {
            return;
        }
        _pageLoading = true;
        _log.info(String.format("Loading page of %s from %d", _containerId, _nextStartPos));
        if (_movieSourceCvm != null) {
            onMovieSourceClicked(_movieSourceCvm, _nextStartPos);
        } else {
            callBrowseAsync(_containerId, _nextStartPos, EnumSet.of(BrowseStyle.SINGLE));
        }
    }

    /**
     * Records the size of the page this screen asked for; a page smaller than
     * BrowseContentAsync.PAGE_SIZE is the last one.
     */
    @Override
    public void onPostReceive(int contentSize) {
        super.onPostReceive(contentSize);
        if (_pageLoading) {
            _pageLoading = false;
            _nextStartPos += contentSize;
            _hasMorePages = (contentSize >= BrowseContentAsync.PAGE_SIZE);
        }
    }

    /**
     * The stored movie source row for this container, or null when it is no movie source.
     */
    private ContentViewModel findMovieSource(String containerId) {
        if (!checkCvmForMovieSource(containerId)) {
            return null;
        }
        ContentViewModel cvm = null;
        int catId = CategoryTable.getMovieSourceCategoryId(this);
        ContentTable ct = new ContentTable(this);
        ct.open();
        try {
            Cursor c = ct.getContentByCatCon(catId, containerId);
            if (c != null) {
                if (c.moveToFirst()) {
                    cvm = new ContentViewModel(c);
                }
                c.close();
            }
        } catch (Exception e) {
            _log.error("Failure in findMovieSource " + e.getMessage(), e);
        } finally {
            ct.close();
        }
        if (cvm != null) {
            _log.info(String.format("Container %s is a movie source", containerId));
        }
        return cvm;
    }
}
