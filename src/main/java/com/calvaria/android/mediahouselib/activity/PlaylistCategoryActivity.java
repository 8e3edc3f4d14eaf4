/*
 * Shows the play lists, which are the sub-categories of the music category, in a grid. A click
 * opens a play list, and a context menu can play, delete, rename or move one. onCreate builds the
 * grid, loads the category rows into _categoryListAdapter, and then replaces the inherited dialog
 * listeners with ones that act on _selectedCavm. The context-menu handlers must set _selectedCavm
 * before a dialog opens, because the dialog listeners read it later when the user confirms. After
 * a rename or a move, the adapter is cleared and refilled from the database.
 */
package com.calvaria.android.mediahouselib.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calvaria.android.mediahouselib.Category;
import com.calvaria.android.mediahouselib.CategoryListAdapter;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.CategoryViewModel;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Uses mFrameLayout, mNavigationView, the dialog ids and listeners, _playListNames, _inputText,
 * _enterForRename and playOrAddToMedia from the inherited activity chain.
 */
public class PlaylistCategoryActivity extends BaseMusicFooterActivity {

    private final Logger _log = Logger.getLogger(PlaylistCategoryActivity.class.getSimpleName());
    /**
     * Holds one CategoryViewModel per play list and is the only source for click positions,
     * context-menu positions and the move-target names.
     */
    protected CategoryListAdapter _categoryListAdapter;
    protected Handler _handler;
    protected ProgressDialog _loadingDialog;
    // The play list the context menu was opened on
    private CategoryViewModel _selectedCavm;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _log.info("onCreate...");
        // The adapter must exist before fetchPlayListsFromDb runs, because that method adds rows
        // straight into _categoryListAdapter.
        GridView lv = initializeUi();
        super.onMyCreate();
        // Registering the grid makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo holding the item position.
        registerForContextMenu(lv);
        fetchPlayListsFromDb();
        _selectedCavm = null;
        // Runs last, so the listeners replace whatever the parent installed during its own
        // creation.
        dialogOverrides();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the third navigation drawer entry (index 2) as checked each time the activity
		// comes back to the front.
		mNavigationView.getMenu().getItem(2).setChecked(true);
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
        this.setTheme(R.style.AppTheme_B);
        getLayoutInflater().inflate(R.layout.content_layout, mFrameLayout);
        GridView contentListView = (GridView) findViewById(R.id.content_list );
        _categoryListAdapter = new CategoryListAdapter(this, R.layout.content_item_layout);
        contentListView.setAdapter(_categoryListAdapter);
        contentListView.setOnItemClickListener(onContentListViewClick);
        return contentListView;
    }

    /**
     * Opens the contents of the clicked play list
    */
    protected AdapterView.OnItemClickListener onContentListViewClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            _log.info(String.format("Play list postion %s was clicked.", position));
            try {
                // A null model shows the issue toast and does not navigate.
                CategoryViewModel cavm = _categoryListAdapter.getItem(position);
                if (cavm == null) {
                    _log.error("funky conversion");
                    UiUtil.showToast(getApplicationContext(),R.string.msg_issue_item);
                } else {

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), PlaylistContentActivity.class);
                    // PlaylistContentActivity reads CATEGORY_ID to choose which content rows to
                    // load and uses CATEGORY_NAME to build its title.
                    intent.putExtra(SharedApiActivity.CATEGORY_ID, cavm.Id);
                    intent.putExtra(SharedApiActivity.CATEGORY_NAME, cavm.Name);
                    startActivity(intent);

                }
            } catch (Exception e) {
                // Any exception is logged and the click is ignored, so the user stays on this
                // screen.
                _log.error(String.format("Failed onItemClickListener: %s", e.getMessage()), e);
            }
        }
    };

    /**
     * Context menu for a play list
     *
     * @param menu
     * @param v
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            CategoryViewModel cavm = _categoryListAdapter.getItem(info.position);
            // Saved here so that fillPlayListNames can exclude this play list by name while the
            // menu is being built.
            _selectedCavm = cavm;
            menu.setHeaderTitle(cavm.Name);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.music_category_menu, menu);
            // If System category dont display delete/rename.
            if (cavm.isSystem()) {
                // Each item is null-checked, so a menu resource without that item only skips the
                // hiding step.
                MenuItem mi = menu.findItem(R.id.menu_delete_playlist);
                if (mi != null)
                    mi.setVisible(false);

                mi = menu.findItem(R.id.menu_rename_playlist);
                if (mi != null)
                    mi.setVisible(false);
            }

        } catch (Exception e) {
            _log.error(String.format("Failed onCreateContextMenu: %s", e.getMessage()), e);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as true and becomes false only when no known item id matches; returning false
        // lets the framework pass the selection on.
        boolean handled = true;
        // Do not care about the parent class if you get here youre in PlayList land
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CategoryViewModel cavm = _categoryListAdapter.getItem(info.position);
        _selectedCavm = cavm; // Needed to determine old category
        _log.info("Category db id is: " + cavm.Id);

        if (item.getItemId() == R.id.menu_playall_playlist) {
            menuPlayAllInPlaylist(cavm);
        } else if (item.getItemId() == R.id.menu_delete_playlist) {
            menuDeletePlaylist(cavm);
        } else if (item.getItemId() == R.id.menu_rename_playlist) {
            // With this flag set, onEnterNameClickListener renames _selectedCavm instead of
            // creating a new play list.
            _enterForRename = true;
            showDialog(DIALOG_NAME_PLAYLIST);
        } else if (item.getItemId() == R.id.menu_move_playlist) {
            // The name list is rebuilt first. removeDialog discards the cached managed dialog, so
            // showDialog builds a new one from the fresh names instead of reusing the old list.
            fillPlayListNames();
            removeDialog(DIALOG_PLAYLIST);
            showDialog(DIALOG_PLAYLIST);
        } else {
            _log.info("menu not found");
            handled = false;
        }

        return handled;
    }

    private void dialogOverrides(){

        // Handles OK in the name dialog for both rename and create, and tells the two apart by
        // _enterForRename.
        onEnterNameClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = _inputText.getText().toString();
                // A null, empty or whitespace-only name such as "  " only shows the empty-name
                // toast and changes nothing.
                if ((value != null) && (!value.trim().equals(""))) {
                    // When checkIfNameTaken reports the name as used, nothing is written and only
                    // the toast is shown.
                    if (checkIfNameTaken(value)) {
                        // The name is already used by another play list
                        UiUtil.showToast(getApplicationContext(),R.string.msg_playlist_name_taken,value);
                    } else if (_enterForRename ){
                        // Matches the row by the old name of _selectedCavm, not by its id.
                        renamePlayList(_selectedCavm.Name, value);
                        refreshPlaylist();
                        UiUtil.showToast(getApplicationContext(),R.string.msg_playlist_renamed);
                    } else {
                        // The create flag makes menuMoveToPlaylist add a new category named value
                        // before moving the content into it.
                        menuMoveToPlaylist(value,true);
                        refreshPlaylist();
                        UiUtil.showToast(getApplicationContext(),R.string.msg_playlist_added);
                    }
                } else {
                    UiUtil.showToast(getApplicationContext(),R.string.msg_playlist_name_empty);
                }
            }
        };

        // Either moves to an existing play list or asks for the name of a new one
        onPlayListClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item indexes _playListNames, where index 0 is the create entry that
                // fillPlayListNames always adds first; it is matched by its exact text.
                String value = _playListNames.get(item);
                if (value.equals("Create new play list")) {
                    _enterForRename = false;
                    // Dismisses the list dialog and opens the name dialog with _enterForRename
                    // false, so OK there creates a new play list.
                    dialog.dismiss();
                    showDialog(DIALOG_NAME_PLAYLIST);
                } else {
                    // An existing play list is found by name, so create is false.
                    menuMoveToPlaylist(value, false);
                    refreshPlaylist();
                }
            }
        };
    }
    /**
     * Plays all the items of the given play list.
     *
     * @param cavm
     */
    private void menuPlayAllInPlaylist(CategoryViewModel cavm) {
                        // Load all the items in the play list to memory and read straight from it.
                        List<ContentViewModel> playList = getPlaylistInMemory(cavm);
                        // When the list is empty nothing is played; getPlaylistInMemory has
                        // already shown the no-content dialog in that case.
                        if (playList.size() > 0)
                            playOrAddToMedia(playList, true, true);
    }

    /**
     * Moves all the content of the selected play list to another play list,
     * creating it first if asked to.
     */
    private void menuMoveToPlaylist(String newPlaylist, boolean create) {
        long newId;
        // Get the music category ID
        int musicId = CategoryTable.getMusicCategoryId(this);
        CategoryTable cat = new CategoryTable(this);
        cat.open();
        try {
            if (create) {
                // createCategory returns the id of the new row, which becomes the target of the
                // move.
                newId = cat.createCategory(newPlaylist, Category.MUSIC.getValue(),musicId);
            } else {
                newId = cat.getIdByName(newPlaylist);
            }
            // Update the category Id of the old content
            ContentTable ct = new ContentTable(this);
            ct.open();
            // Moves every content row of the selected play list to newId in a single update.
            ct.updateCategory(_selectedCavm.Id, newId);
            ct.close();

            // A system play list is kept, now empty, while a user play list is deleted from the
            // database and from the adapter.
            if (!_selectedCavm.isSystem()) {
                removeCategory(_selectedCavm);
            }
        } catch (Exception e) {
            // Steps that ran before a failure are kept; the error is only logged.
            _log.error("Failure in createNewPlaylist " + e.getMessage(), e);
        } finally {
            // Closes the category table on success and on failure alike.
            cat.close();
        }

    }

    private void refreshPlaylist(){
        // Clears the adapter first; otherwise fetchPlayListsFromDb would append every play list a
        // second time.
        _categoryListAdapter.ClearAdapter();
        fetchPlayListsFromDb();
    }

    /**
     * Loads all the items of the play list into memory.
     */
    private List<ContentViewModel> getPlaylistInMemory(CategoryViewModel cavm) {
        List<ContentViewModel> playList = new ArrayList<ContentViewModel>();
        // Read the table
        ContentTable ct = new ContentTable(this);
        ct.open();
        try {
            Cursor c = ct.getAllContentByCategoryId(cavm.Id);
            // A null cursor or one with no rows opens DIALOG_NO_PLAYLIST_CONTENT instead of adding
            // items.
            if (c != null && c.moveToFirst()) {
                do {
                    ContentViewModel cvm = new ContentViewModel(c);
                    playList.add(cvm);

                } while (c.moveToNext());
            } else {
                showDialog(DIALOG_NO_PLAYLIST_CONTENT);
            }
            c.close();
        } catch (Exception e) {
            _log.error("Failure in menuPlayAllInPlayList " + e.getMessage(), e);
        } finally {
            ct.close();
        }
        // Returns whatever rows were read, so the list is empty when the play list has no content
        // or reading failed.
        return playList;
    }

    /**
     * Deletes the play list together with its content
     *
     * @param cavm
     */
    private void menuDeletePlaylist(CategoryViewModel cavm) {
        if (cavm != null) {
            _log.info("In delete play list for: " + cavm.Name);
            // Remove all the children first
            ContentTable ct = new ContentTable(this);
            ct.open();
            try {
                // Deletes the content rows first, so the category is removed only after its
                // children are gone.
                ct.deleteAllByCategoryId(cavm.Id);
            } catch (Exception e) {
                _log.error("Failure in menuDeletePlayList " + e.getMessage(), e);
            } finally {
                ct.close();
            }

            // Runs even if the content delete threw, because that exception is caught and only
            // logged.
            removeCategory(cavm);
        }
    }

    private void removeCategory(CategoryViewModel cavm) {
        CategoryTable cat = new CategoryTable(this);
        cat.open();
        try {
            cat.deleteById(cavm.Id);
        } catch (Exception e) {
            _log.error("Failure in menuDeletePlayList " + e.getMessage(), e);
        } finally {
            cat.close();
        }

        // Dont forget to remove it from the ListView
        _categoryListAdapter.remove(cavm);
    }

    ///////////////////////////////////////////////
    // Data Layer
    ///////////////////////////////////////////////

    /**
     * Fetches from the db
     */
    private void fetchPlayListsFromDb() {

        // Get the music category ID
        int musicId = CategoryTable.getMusicCategoryId(this);
        // Play lists are the sub-categories of this music category id.
        CategoryTable ct = new CategoryTable(this);
        ct.open();

        try {
            // Items are added in the order the cursor returns them.
            Cursor c = ct.getAllSubCategories(musicId);
            if (c != null && c.moveToFirst()) {
                do {
                    CategoryViewModel cavm = new CategoryViewModel(c, this,false);
                    _categoryListAdapter.add(cavm);

                } while (c.moveToNext());
            } else {
                // An empty result leaves the adapter empty and is only logged.
                _log.error("No play list. This should never happen");
            }
            c.close();
        } catch (Exception e) {
            _log.error("Failure in fetchContentFromDb " + e.getMessage(), e);
        } finally {
            ct.close();
        }

    }

    /**
     * Fills the names of the play lists the selected one can be moved to
     */
    private void fillPlayListNames() {
        _log.info("Fill play list names...");
        // Created lazily the first time it is needed and then cleared and reused on every call.
        if (_playListNames == null) {
            _log.info("Play list names were null initializing...");
            _playListNames = new ArrayList<String>();
        }

        _playListNames.clear();
        // Always the first entry; onPlayListClickListener depends on this exact text to offer
        // creation.
        _playListNames.add("Create new play list");
        for (int i = 0; i < _categoryListAdapter.getCount(); ++i) {
            CategoryViewModel cavm = _categoryListAdapter.getItem(i);
            // System lists and the selected one are skipped. For example, with System (system), B
            // and C where B is selected, the result is ["Create new play list", "C"].
            if (!cavm.isSystem() && !cavm.Name.equals(_selectedCavm.Name))
                _playListNames.add(cavm.Name);
        }
    }

    private void renamePlayList(String oldName, String newName) {
        CategoryTable cat = new CategoryTable(this);
        cat.open();
        try {
            // The row is matched by its old name; a failure is logged and the name stays
            // unchanged.
            cat.updateName(oldName, newName);
        } catch (Exception e) {
            _log.error("Failure in renamePlayList " + e.getMessage(), e);
        } finally {
            cat.close();
        }
    }
}
