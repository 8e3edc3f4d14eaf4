/*
 * Shows the content rows of one play list in a grid and builds on the item handling of
 * ContentActivity. onCreate reads the category id and name from the launching intent, sets the
 * action bar title, and loads every ContentTable row with that category into the inherited
 * _contentListAdapter. The context menu adds a remove action that deletes a single row from the
 * database and from the grid. Every other menu choice is passed to ContentActivity.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calvaria.android.mediahouselib.ContentListAdapter;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.apache.log4j.Logger;

public class PlaylistContentActivity extends ContentActivity {

    private final Logger _log = Logger.getLogger(PlaylistContentActivity.class.getSimpleName());

    /**
     * Falls back to 1 when the intent has no extras or the id cannot be parsed.
     */
    protected long _categoryId;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _log.info("onCreate...");
        GridView lv = initializeUi();
        super.onMyCreate();
        // Recheck server
        _doServerCheck = true;
        _categoryId = 1; // default category
        String title = getString(R.string.playlist);
        // Initialize all the variables
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Object tmp = extras.get(SharedApiActivity.CATEGORY_ID);
            // A missing id shows a toast and returns early, so the context menu is not registered,
            // the title is not set and nothing is loaded.
            if (tmp == null) {
                UiUtil.showToast(this, R.string.msg_issue_bundle);
                return;
            }
            try {
                // Going through toString accepts either a Long or a String extra, for example "42"
                // becomes 42; anything unparsable falls back to 1.
                _categoryId = Long.parseLong(tmp.toString());
            } catch (Exception e) {
                _log.error(String.format("Failed onCreate in parsing category: %s", e.getMessage()), e);
                _categoryId = 1; // default category
            }

            tmp = extras.get(SharedApiActivity.CATEGORY_NAME);
            if (tmp == null) {
                _log.error("Will use default name");
            } else {
                // For example, the name "Rock" gives a title of "Rock", a hyphen, and then the
                // playlist string.
                title = tmp.toString() + "-" + title;
            }
        }
        // Also reached when there are no extras at all, which loads category 1 under the plain
        // playlist title.
        registerForContextMenu(lv);
        getSupportActionBar().setTitle(title);
        fetchContentFromDb();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        _log.info("onConfigurationChanged...");
    }

    ///////////////////////////////////
    // UI Code
    ///////////////////////////////////
    private GridView initializeUi() {
        this.setTheme(R.style.AppTheme_A);
        getLayoutInflater().inflate(R.layout.content_layout, mFrameLayout);
        GridView contentListView = (GridView) findViewById(R.id.content_list );
        // Assigns the inherited field, so the click and context handlers of ContentActivity work
        // on this same adapter.
        _contentListAdapter = new ContentListAdapter(this, R.layout.content_item_layout);
        contentListView.setAdapter(_contentListAdapter);
        // onContentListViewClick comes from ContentActivity.
        contentListView.setOnItemClickListener(onContentListViewClick);
        return contentListView;
    }

    /**
     * Items in the dropdown context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ContentViewModel cvm = _contentListAdapter.getItem(info.position);
            menu.setHeaderTitle(cvm.Title);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.playlist_context_menu, menu);
        } catch (Exception e) {
            _log.error(String.format("Failed onCreateContextMenu: %s", e.getMessage()), e);
        }
    }

    /**
     * The Context menus ui handling
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContentViewModel cvm = _contentListAdapter.getItem(info.position);
        _log.info("Contents db id is: " + cvm.DbId);
        boolean handled = false;

        // Deletes only this content row, by its DbId; the play list itself and any other rows are
        // untouched.
        if (item.getItemId() == R.id.menu_removefrom_playlist) {

            // Delete the item from the db and from the list
            ContentTable ct = new ContentTable(this);
            ct.open();
            ct.deleteById(cvm.DbId);
            ct.close();

            // Removing the model from the adapter updates the grid without another database read.
            _contentListAdapter.remove(cvm);
            handled = true;
        } else {
            // Any other item, for example one from the menu the parent added, is handled by
            // ContentActivity, and its result is returned.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    ///////////////////////////////////////////////
    // Data Layer
    ///////////////////////////////////////////////

    /**
     * Fetches from the db
     */
    private void fetchContentFromDb() {
        ContentTable ct = new ContentTable(this);
        ct.open();
        try {
            Cursor c = ct.getAllContentByCategoryId(_categoryId);
            // A null or empty cursor opens DIALOG_NO_PLAYLIST_CONTENT and leaves the grid empty.
            if (c != null && c.moveToFirst()) {
                do {
                    ContentViewModel cvm = new ContentViewModel(c);
                    _contentListAdapter.add(cvm);

                } while (c.moveToNext());
            } else {
                showDialog(DIALOG_NO_PLAYLIST_CONTENT);
            }
            c.close();
        } catch (Exception e) {
            _log.error("Failure in fetchContentFromDb " + e.getMessage(), e);
        } finally {
            ct.close();
        }
    }
}
