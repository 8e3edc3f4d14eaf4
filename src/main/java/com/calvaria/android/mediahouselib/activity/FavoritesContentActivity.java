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
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.apache.log4j.Logger;

/**
 * Extension of ContentActivity to display user's favorites
 * 
 */
public class FavoritesContentActivity extends ContentActivity {

    private final Logger _log = Logger.getLogger(FavoritesContentActivity.class.getSimpleName());

    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        _log.info("onCreate...");
        super.onCreate(savedInstanceState);

        // initializeUi() inflates into mFrameLayout and creates _contentListAdapter, which the
        // context menu, item removal and fetchContentFromDb() all use.
        GridView lv = initializeUi();
        super.onMyCreate();
        _doServerCheck = true;
        _containerId = SharedApiActivity.SPECIAL_CONTAINER;

        // This will cause each item in our GridView to have a context menu
        registerForContextMenu(lv);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _log.info("onConfigurationChanged...");
    }

    @Override
    protected void onResume() {
        _log.info("Favorites has resumed...");

        super.onResume();
        // The grid is rebuilt from the favorites category every time the screen resumes, after
        // super.onResume() has run.
        fetchContentFromDb();
        // This checks the fourth drawer entry by position, so it depends on the item order of the
        // drawer menu.
        mNavigationView.getMenu().getItem(3).setChecked(true);
    }

    /**
     * Initialize UI components
     * 
     * @return content list view
     */
    private GridView initializeUi() {
        setTheme(R.style.AppTheme_A);
        getLayoutInflater().inflate(R.layout.content_layout, mFrameLayout);

        GridView contentListView = (GridView) findViewById(R.id.content_list);

        _contentListAdapter = new ContentListAdapter(this, R.layout.content_item_layout);
        contentListView.setAdapter(_contentListAdapter);
        contentListView.setOnItemClickListener(onContentListViewClick);

        return contentListView;
    }

    /**
     * Override the onCreateContextMenu method to provide our options
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The list is an AdapterView, so we can cast the menuInfo
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ContentViewModel cvm = _contentListAdapter.getItem(info.position);
            // Default-type items get no header and no entries, so a long press on them shows no
            // menu.
            if (!cvm.isDefaultType()) {
                menu.setHeaderTitle(cvm.Title);
    
                // Inflate the menu
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.favorites_context_menu, menu);
                MenuItem item = menu.findItem(R.id.menu_addtofav);
                if (item != null) {
                    // Every item here came from the favorites category, so the add-to-favorites
                    // entry of the inflated menu is hidden.
                    item.setVisible(false);
                }
            }
        } catch (Exception e) {
            // Any failure, such as menuInfo not being an AdapterContextMenuInfo, is logged, and
            // the menu keeps whatever was added before it.
            _log.error(String.format("Failed onCreateContextMenu: %s", e.getMessage()), e);
        }
    }

    /**
     * Handle the actions for the menu items above
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // We need to know which item they long clicked on
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContentViewModel cvm = _contentListAdapter.getItem(info.position);
        _log.info("Contents db id is: " + cvm.DbId);

        boolean bHandled = false;
        if (item.getItemId() == R.id.menu_removefromfav) {
            ContentTable ct = new ContentTable(this);
            ct.open();
            // The row is deleted by DbId, and the adapter drops the same object, so no reload from
            // the database is needed.
            ct.deleteById(cvm.DbId);
            ct.close();

            // just remove from the adapter
            _contentListAdapter.remove(cvm);
            bHandled = true;
        } else {
            bHandled = super.onContextItemSelected(item);
        }

        return bHandled;
    }

    private void fetchContentFromDb() {

        int favId = CategoryTable.getFavoritesCategoryId(this);

        ContentTable ct = new ContentTable(this);
        ct.open();
        try {
            Cursor c = ct.getAllContentByCategoryId(favId);
            // The adapter is cleared first, so with no favorites the screen is empty and the
            // dialog is shown instead.
            _contentListAdapter.clear();
            if (c != null && c.moveToFirst()) {

                do {
                    ContentViewModel cvm = new ContentViewModel(c);
                    _contentListAdapter.add(cvm);
                } while (c.moveToNext());

            } else {
                // no data show something
                showDialog(DIALOG_NO_FAVORITES);
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            _log.error("Failure in fetchContentFromDb " + e.getMessage(), e);
        } finally {
            // The table is closed in finally, so it is released even when reading the cursor
            // throws.
            ct.close();
        }
    }
}
