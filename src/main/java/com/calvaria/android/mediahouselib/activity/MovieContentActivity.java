/*
 * Shows the saved movie-source entries in a grid and reloads them from the local database each
 * time the activity resumes. onCreate inflates the layout, wires the adapter and click listener,
 * then runs the base setup and marks the activity as working on the special container with the
 * server check on. fetchMovieSourcesFromDb empties the adapter, refills it from the movie-source
 * category rows, and warns when there are none; a removal runs the base handling and then drops
 * the entry from the grid.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.GridView;

import com.calvaria.android.mediahouselib.ContentListAdapter;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.apache.log4j.Logger;

public class MovieContentActivity extends ContentActivity {
    private final Logger _log = Logger.getLogger(MovieContentActivity.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _log.info("onCreate...");
        super.onCreate(savedInstanceState);

        //get the grid view for this content
        GridView gridView = initializeUi();

        //call base
        super.onMyCreate();

        //enable the server check
        _doServerCheck = true;

        _containerId = SharedApiActivity.SPECIAL_CONTAINER;

        // Long-pressing a grid item opens the context menu, which is how entries can reach
        // removeFromMovieSources.
        registerForContextMenu(gridView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _log.info("onConfigurationChanged...");
    }

    @Override
    protected void onResume() {
        _log.info ("Movie Content activity has resumed...");

        super.onResume();

        // Reloading on every resume rebuilds the grid from the database, so entries changed while
        // the activity was hidden show up.
        fetchMovieSourcesFromDb();

        // Marks the drawer item at index 1 as the current screen.
        mNavigationView.getMenu().getItem(1).setChecked (true);
    }

    private GridView initializeUi() {
        // The theme is set before inflating so the inflated views take its styles.
        setTheme(R.style.AppTheme_A);

        getLayoutInflater().inflate(R.layout.content_layout, mFrameLayout);

        GridView contentListView = (GridView) findViewById(R.id.content_list);
        _contentListAdapter = new ContentListAdapter(this, R.layout.content_item_layout);
        contentListView.setAdapter(_contentListAdapter);

        contentListView.setOnItemClickListener(onContentListViewClick);

        return contentListView;

    }

    @Override
    protected boolean removeFromMovieSources(ContentViewModel cvm)
    {
        super.removeFromMovieSources(cvm);
        _contentListAdapter.remove(cvm);
        // Always reports success, whatever the base call did.
        return true;
    }

    @Override
    protected boolean inMovieContentActivity() {
        return true;
    }

    private void fetchMovieSourcesFromDb() {
        final int favId = CategoryTable.getMovieSourceCategoryId(this);

        ContentTable ct = new ContentTable(this);
        ct.open();
        try {
            Cursor c = ct.getAllContentByCategoryId(favId);
            // The adapter is cleared first, so a null or empty cursor leaves the grid empty and
            // shows dialog 21.
            //make sure we do not have any of the passed on items
            _contentListAdapter.clear();
            if (c != null && c.moveToFirst()) {

                do {
                    ContentViewModel cvm = new ContentViewModel(c);
                    //add item to adapter
                    _contentListAdapter.add(cvm);

                } while (c.moveToNext());

            } else {
                //show warning no content
                showDialog(DIALOG_NO_MOVIES_SOURCES);
            }
            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            // Errors are only logged; if the query throws before the clear, the grid keeps its
            // previous items.
            _log.error("Failure in fetchMovieSourcesFromDb " + e.getMessage(), e);
        } finally {
            // The table is closed in finally, so it is released even when the query throws.
            ct.close();
        }
    }
}
