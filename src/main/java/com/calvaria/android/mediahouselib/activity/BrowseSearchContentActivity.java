package com.calvaria.android.mediahouselib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SearchContentAsync;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import org.apache.log4j.Logger;

/**
 * What the browse and the search screens share: the search entry in the options menu, running a
 * search with the first-run dialog and the free search limit, and adding content to the favorites.
 */
public class BrowseSearchContentActivity extends ContentActivity {

    private final Logger _log = Logger.getLogger(BrowseSearchContentActivity.class.getSimpleName());

    /** A search asked for before the UPnP service was connected or while the first-run dialog shows. */
    private String _pendingSearch = null;
    private String _pendingSearchContainer = "0";
    private int _pendingSearchStart = 0;

//<editor-fold desc="Options menu: search">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before the base tints the icons.
        getMenuInflater().inflate(R.menu.browse_search_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search_content) {
            // The search dialog sends the query to SearchContentActivity (default_searchable).
            onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
//</editor-fold>

//<editor-fold desc="Search">
    /**
     * Runs the searches of SearchContentAsync for this text. The first search ever shows the search
     * introduction first (the search runs when it is closed). The free edition stops at the search
     * limit with the limit dialog.
     */
    protected void callSearchAsync(String containerId, int startPos, String searchString) {
        if (Prefs.isSearchFirstRun(this)) {
            _log.info("First search, show the search introduction first");
            keepPendingSearch(containerId, startPos, searchString);
            showDialog(DIALOG_SEARCH_FIRST_RUN);
        } else {
            doSearch(containerId, startPos, searchString);
        }
    }

    private void doSearch(String containerId, int startPos, String searchString) {
        if (!SharedApiActivity.hasProPackage(this) && Prefs.searchLimitReached()) {
            _log.info("Search limit reached");
            showDialog(DIALOG_SEARCH_LIMIT_REACHED);
            return;
        }

        IUpnpService upnpService = getUPnPService();
        if (upnpService == null) {
            // The service binding is not there yet; onServiceConnected runs the search.
            _log.info("UPnP service not connected yet, search waits for it");
            keepPendingSearch(containerId, startPos, searchString);
            return;
        }

        Prefs.incrementSearch();

        // SearchContentAsync reports a missing server itself and calls nothing back then, so the
        // loading dialog is only shown when there is a server to search.
        if (upnpService.getActiveMediaServer() != null) {
            _loadingDialog = ProgressDialog.show(this, "", getString(R.string.msg_loading), true);
            _loadingDialog.setCancelable(true);
            // Fallback for when no search reply dismisses the dialog.
            _handler.postDelayed(_dismissDialog, SharedApiActivity.LOADING_MSG_MAX_TIME);
        }

        _log.info(String.format("Search for '%s' in %s", searchString, containerId));
        SearchContentAsync searchAsync = new SearchContentAsync(this, this);
        searchAsync.invoke(containerId, startPos, searchString, upnpService);
    }

    private void keepPendingSearch(String containerId, int startPos, String searchString) {
        _pendingSearch = searchString;
        _pendingSearchContainer = (containerId == null) ? "0" : containerId;
        _pendingSearchStart = startPos;
    }

    private void runPendingSearch() {
        if (_pendingSearch != null && _handler != null) {
            String search = _pendingSearch;
            _pendingSearch = null;
            doSearch(_pendingSearchContainer, _pendingSearchStart, search);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_SEARCH_FIRST_RUN) {
            // The search that opened the introduction runs once it is closed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (getUPnPService() != null) {
                        runPendingSearch();
                    }
                }
            });
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        if (service instanceof IUpnpService) {
            onUPnPServiceReady();
        }
    }

    /**
     * Called once the UPnP binder is connected. Runs a search that waited for it.
     */
    protected void onUPnPServiceReady() {
        if (!Prefs.isSearchFirstRun(this)) {
            runPendingSearch();
        }
    }
//</editor-fold>

//<editor-fold desc="Favorites">
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ContentViewModel cvm = _contentListAdapter.getItem(info.position);
            if (cvm != null && !cvm.isDefaultType()) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.favorites_context_menu, menu);
                // Only adding is offered here; removal is done in the favorites screen.
                MenuItem item = menu.findItem(R.id.menu_removefromfav);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        } catch (Exception e) {
            _log.error(String.format("Failed onCreateContextMenu: %s", e.getMessage()), e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_addtofav) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ContentViewModel cvm = _contentListAdapter.getItem(info.position);
            return addToFavorites(cvm);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the entry under the favorites category with the active server's UDN and name. An
     * entry already there (same container or item id) is not stored twice.
     */
    protected boolean addToFavorites(ContentViewModel cvm) {
        if (cvm == null) {
            return false;
        }
        int favId = CategoryTable.getFavoritesCategoryId(this);
        if (favId == -1) {
            _log.warn("No favorites category, nothing stored");
            UiUtil.showToast(this, R.string.msg_favorites_failed);
            return false;
        }

        DeviceViewModel dvm = getActiveMediaServer();
        if (cvm.DeviceUdn == null) {
            cvm.DeviceUdn = (dvm != null) ? dvm.getUdn() : "";
        }
        if (cvm.ServerName == null && dvm != null) {
            cvm.ServerName = dvm.getTitle();
        }

        boolean result = false;
        ContentTable ct = new ContentTable(this);
        ct.open();
        try {
            Cursor c = ct.getContentByCatCon(favId, cvm.Id);
            boolean exists = (c != null && c.moveToFirst());
            if (c != null) {
                c.close();
            }
            if (exists) {
                UiUtil.showToast(this, R.string.msg_already_in_favorites);
                result = true;
            } else {
                cvm.CategoryId = favId;
                long rowId = ct.createContent(cvm);
                if (rowId == -1) {
                    UiUtil.showToast(this, R.string.msg_favorites_failed);
                } else {
                    UiUtil.showToast(this, R.string.msg_added_to_favorites);
                    result = true;
                }
            }
        } catch (Exception e) {
            _log.error("Failure in addToFavorites " + e.getMessage(), e);
            UiUtil.showToast(this, R.string.msg_favorites_failed);
        } finally {
            ct.close();
        }
        return result;
    }
//</editor-fold>
}
