/*
 * Lets the user search an online movie database for the movie item held in shared app state, then
 * pick a result to update that item. initializeUi reads the item from SharedApiActivity and picks
 * the first search from its search style. startSearch shows a loading dialog and runs a
 * GenericSearchTask with this activity as its event listener. Results come back through
 * onSearchComplete, onSearchFailed or onMovieInfoSearchComplete. A grid click either starts a
 * follow-up info search or stores the chosen poster or backdrop. It then writes the changed item
 * back to SharedApiActivity and finishes with RESULT_OK.
 */
package com.calvaria.android.mediahouselib.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.MovieSearchGridAdapter;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.MovieTable;
import com.calvaria.android.mediahouselib.moviedb.GenericSearchTask;
import com.calvaria.android.mediahouselib.moviedb.IGenericSearchEvents;
import com.calvaria.android.mediahouselib.moviedb.MovieSearchStyle;
import com.calvaria.android.mediahouselib.utils.GenUtils;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieSearchViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MovieSearchActivity extends NavigationDrawerActivity implements IGenericSearchEvents
{
    private final Logger _log =  Logger.getLogger(MovieInfoActivity.class.getSimpleName());

    protected MovieSearchGridAdapter _gridAdapter;
    private GridView _gridView;
    private TextView _txtError;
    private TextView _txtEdit;
    private Spinner _langSpinner;
    private String[] _langValues;
    protected ArrayAdapter<CharSequence> _langAdapter;
    private RelativeLayout _searchLayout;

    protected Handler _handler;
    protected ProgressDialog _loadingDialog;
    private GenericSearchTask _searchTask;

    /**
     * The item read from SharedApiActivity at start. Poster, backdrop and info choices change it
     * in place and store it back, which is how the calling screen sees the update.
     */
    private ContentViewModel _movieScanItem;

    /**
     * Checks isShowing first, so it can run from the timeout, from onDestroy, or after a result
     * already closed the dialog.
     */
    protected Runnable _dismissDialog = new Runnable() {
        public void run() {
            if(_loadingDialog != null && _loadingDialog.isShowing()) {
                _loadingDialog.dismiss();
            }
        }
    };

    /**
     * Any exception thrown while handling a click is logged rather than allowed to reach the
     * framework.
     */
    protected AdapterView.OnItemClickListener onGridViewClick = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _log.info(String.format("Grid view postion %d was clicked.", position));
                try{
                    MovieSearchViewModel msvm = _gridAdapter.getItem(position);

                    if (msvm == null)
                    {
                        _log.error("funky conversion");
                        UiUtil.showToast(getApplicationContext(), R.string.msg_issue_item);
                        return;
                    }
                    // A MOVIES click starts a second search of style MOVIEINFO, whose result
                    // arrives in onMovieInfoSearchComplete. POSTERS and BACKDROPS clicks store the
                    // image and close the screen.
                    switch(msvm.SearchStyle){
                        case MOVIES:
                            getMovieInfo(msvm);
                            break;
                        case POSTERS:
                            setPoster(msvm);
                            break;
                        case BACKDROPS:
                            setBackdrop(msvm);
                            break;
                        case ACTORS:
                        case TRAILERS:
                            _log.info("do nothing on actor or trailer click");
                            break;
                        default:
                            _log.error("Unknown search style: " + msvm.SearchStyle.getDisplayName());
                            break;
                    }
                }
                catch (Exception e){
                    _log.error(String.format("Failed onItemClickListener: %s", e.getMessage()), e);
                }
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.onMyCreate();
        _log.info("onCreate...");
        // The handler must exist before initializeUi, because startSearch posts the dialog timeout
        // on it.
        _handler = new Handler();
        initializeUi();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        _log.info("onDestroy...");

        if(_handler != null)
        {
            _handler.removeCallbacks(_dismissDialog);
            _handler = null;
        }
        // A search still running is cancelled, so its result never reaches this destroyed
        // activity, and its loading dialog is closed with it.
        if (_searchTask != null)
            _searchTask.cancel(true);
        _dismissDialog.run();
        if(_gridAdapter != null)
        {
            _gridAdapter.ClearAdapter(false);
            _gridAdapter = null;
        }
    }

    private void initializeUi(){

        _movieScanItem = SharedApiActivity.getMovieScanItem();

        // On an invalid item only a toast is shown. No layout is set, the grid and adapter stay
        // null, and no search starts.
        if (_movieScanItem == null || _movieScanItem.MovieSearchStyle == null || !_movieScanItem.isMovieValid())
        {
            UiUtil.showToast(this, "Bad movie item has been given to search activity");
        }
        else
        {
            // setTheme has to come before setContentView so the chosen theme applies to the
            // inflated views.
            if (_movieScanItem.MovieSearchStyle == MovieSearchStyle.BACKDROPS)
                setTheme(R.style.ThemeScan_Backdrop);
            else
                setTheme(R.style.ThemeScan);

            this.setContentView(R.layout.moviescan_layout);
            String actTitle = String.format("%s (%s)", _movieScanItem.MovieInfo.Name, _movieScanItem.MovieSearchStyle.getDisplayName());

            _gridView = (GridView)this.findViewById(R.id.scan_grid);
            _gridAdapter = new MovieSearchGridAdapter(this, R.layout.content_item_layout);
            _gridView.setAdapter(_gridAdapter);
            _txtError = (TextView)this.findViewById(R.id.txt_error);
            _txtEdit = (TextView)this.findViewById(R.id.txt_edit);
            _searchLayout = (RelativeLayout)this.findViewById(R.id.layout_search);
            // Must be loaded before initSpinner, because getLocalePosition searches it. The
            // spinner position is also used as an index into this array, so it must line up entry
            // for entry with the pe_lang display array.
            _langValues = getResources().getStringArray(R.array.pv_lang_639_1);

            initSpinner();

            ImageButton btnSearch = (ImageButton)findViewById(R.id.btn_search);
            btnSearch.setOnClickListener(onSearchClicked);

            MovieSearchViewModel searchInput;

            // Image, actor and trailer searches use the stored provider id and need no text input,
            // so the search bar is hidden. Integer.parseInt throws NumberFormatException if the id
            // is not numeric.
            if (_movieScanItem.MovieSearchStyle != MovieSearchStyle.MOVIES)
            {
                _searchLayout.setVisibility(View.GONE);
                searchInput = new MovieSearchViewModel(_movieScanItem.MovieSearchStyle, Integer.parseInt(_movieScanItem.MovieInfo.ProviderId));
            }
            else
            {
                // A movie search is pre-filled with the item's name and starts with an empty
                // language code.
                _txtEdit.setText(_movieScanItem.movieName());
                searchInput = new MovieSearchViewModel(MovieSearchStyle.MOVIES, _movieScanItem.movieName(), "");
            }

            _gridView.setOnItemClickListener(onGridViewClick);

            startSearch(searchInput,R.string.msg_loading);
        }
    }

    private void initSpinner(){
        _langSpinner = (Spinner)findViewById(R.id.lang_spin);
        _langAdapter = ArrayAdapter.createFromResource(this,
                R.array.pe_lang, android.R.layout.simple_spinner_dropdown_item);
        _langSpinner.setAdapter(_langAdapter);
        _langSpinner.setSelection(getLocalePosition());
    }

    /**
     * Returns the index of the device language in _langValues, falling back to the index of "en".
     * For example, a device set to "de" selects the "de" entry if it is listed, otherwise the "en"
     * entry. If neither is listed, arrayContains's not-found value of -1 is returned.
     */
    private int getLocalePosition(){
        String locale = Locale.getDefault().getLanguage();
        int index = GenUtils.arrayContains(_langValues, locale);

        if(index == -1)
        {
            index = GenUtils.arrayContains(_langValues, "en");
        }

        return index;
    }

    private View.OnClickListener onSearchClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            CharSequence txt = _txtEdit.getText();

            // An empty search box does nothing. Otherwise old results and the error text are
            // cleared before the new search.
            if (!StringUtils.isEmpty(txt))
            {
                _gridAdapter.ClearAdapter(true);
                _txtError.setText("");
                _txtError.setVisibility(View.GONE);

                int pos = _langSpinner.getSelectedItemPosition();
                // The spinner's selected position picks the language code. Position 2, for
                // example, sends _langValues[2].
                final String str = _langValues[pos];
                MovieSearchViewModel searchInput = new MovieSearchViewModel(MovieSearchStyle.MOVIES, txt.toString(), str);

                startSearch(searchInput,R.string.msg_loading);
            }
        }
    };

    private void startSearch(MovieSearchViewModel searchInput, int msg)
    {
        TheMovieDb tmdb = SharedApiActivity.getTMDbAsync();

        // If no database client is available, an error text is shown instead, and no dialog or
        // task is started.
        if(tmdb == null) {
            prepareMsgUi();
            _txtError.setText(R.string.msg_no_tmdb);

        } else {

            _loadingDialog = ProgressDialog.show(this, "",  getString(msg), true);
            _loadingDialog.setCancelable(true);
            // Dismiss the loading dialog after a minute in case no result arrives. An earlier
            // search's pending dismiss is dropped so it cannot close this dialog.
            _handler.removeCallbacks(_dismissDialog);
            _handler.postDelayed(_dismissDialog, SharedApiActivity.LOADING_MSG_MAX_TIME);

            // Each search replaces the stored task reference, so only the latest task is cancelled
            // in onDestroy.
            _searchTask = new GenericSearchTask(this, tmdb);
            _searchTask.execute(searchInput);
        }
    }

    private void getMovieInfo(MovieSearchViewModel msvm)
    {
        if (msvm == null)
        {
            _log.error("Null object to getMovieInfo");
            return;
        }

        // Wraps the clicked result in a MOVIEINFO request, so the task fetches full details for
        // that one movie.
        MovieSearchViewModel searchInput = new MovieSearchViewModel(MovieSearchStyle.MOVIEINFO, msvm);
        startSearch(searchInput, R.string.msg_loading);
    }

    private void setPoster(MovieSearchViewModel msvm)
    {
        if (msvm == null)
        {
            _log.error("Null object to setPoster");
            return;
        }

        if (StringUtils.isEmpty(msvm.ImagePath))
        {
            UiUtil.showToast(this, R.string.msg_invalid_poster);
            return;
        }

        if (_movieScanItem == null)
        {
            _log.error("global scan item object was null post results, no updates made");
            return;
        }

        // Values are copied into finals for the worker thread. The database write runs in the
        // background, while the in-memory and shared item are updated at once and the activity
        // finishes without waiting for the write.
        final String posterPath = msvm.ImagePath;
        final long rowId = _movieScanItem.MovieInfo.Id;
        final Context ctx = this.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                MovieTable.updatePoster(rowId, posterPath, ctx);
            }
        }).start();

        _movieScanItem.MovieInfo.PosterPath = msvm.ImagePath;
        SharedApiActivity.setMovieScanItem(_movieScanItem);

        this.setResult(RESULT_OK);
        finish();
    }

    private void setBackdrop(MovieSearchViewModel msvm)
    {
        if (msvm == null)
        {
            _log.error("Null object to setBackdrop");
            return;
        }

        if (StringUtils.isEmpty(msvm.ImagePath))
        {
            UiUtil.showToast(this, R.string.msg_invalid_backdrop);
            return;
        }

        if (_movieScanItem == null)
        {
            _log.error("global scan item object was null post results, no updates made");
            return;
        }

        // Same flow as setPoster, for the backdrop column and field.
        final String backdropPath = msvm.ImagePath;
        final long rowId = _movieScanItem.MovieInfo.Id;
        final Context ctx = this.getApplicationContext();

        new Thread(new Runnable() {
            public void run() {
                MovieTable.updateBackdrop(rowId, backdropPath, ctx);
            }
        }).start();

        _movieScanItem.MovieInfo.BackdropPath = msvm.ImagePath;
        SharedApiActivity.setMovieScanItem(_movieScanItem);

        this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Clears the grid and shows the error view; callers set the error text afterwards. The null
     * checks let this run even when the layout was never built.
     */
    private void prepareMsgUi()
    {
        if(_gridAdapter != null)
            _gridAdapter.ClearAdapter(false);

        if(_txtError != null)
            _txtError.setVisibility(View.VISIBLE);
    }

    private void showNoInfoMsg()
    {
        prepareMsgUi();
        _txtError.setText(R.string.msg_no_search_info);
    }

    private void hideSoftInput() {
        // The keyboard is only hidden when some view holds focus, since a window token is needed.
        InputMethodManager imm = (InputMethodManager)this.getSystemService(this.INPUT_METHOD_SERVICE);
        final View focusedView = this.getCurrentFocus();
        if(focusedView != null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onSearchFailed(MovieSearchViewModel msvm, int reasonCode) {
        if (_loadingDialog != null && _loadingDialog.isShowing())
            _loadingDialog.dismiss();

        // A reason code of -1 shows the standard no-results message. Any other code is shown as
        // "Internal Error: n".
        if (reasonCode == -1)
        {
            showNoInfoMsg();
            return;
        }

        prepareMsgUi();
        _txtError.setText(String.format("Internal Error: %d", reasonCode));
    }

    @Override
    public void onSearchCancelled(ContentViewModel cvm) {}

    @Override
    public void onSearchComplete(List<MovieSearchViewModel> msvms) {
        if (_loadingDialog != null && _loadingDialog.isShowing())
            _loadingDialog.dismiss();

        // A null or empty list shows the no-results message. Otherwise results are appended,
        // because the grid was already cleared when the search was started from the search button.
        if (msvms == null || msvms.size() == 0){
            showNoInfoMsg();
            return;
        }

        _log.info(String.format("Start adding size %d to grid adapter", msvms.size()));
        hideSoftInput();

        for (MovieSearchViewModel msvm : msvms) {
            _gridAdapter.add(msvm);
        }
    }

    @Override
    public void onMovieInfoSearchComplete(MovieViewModel _mvmInfoResults)
    {
        if (_loadingDialog != null && _loadingDialog.isShowing())
            _loadingDialog.dismiss();

        if (_movieScanItem != null)
        {
            // Called with the old MovieInfo before replacing it, so the new result is given
            // portions of the old content model. An Id of -1 below means the movie has no database
            // row yet, so it is inserted; any other Id updates the existing row.
            _mvmInfoResults.CopyCvmPortions(_movieScanItem.MovieInfo);
            _movieScanItem.MovieInfo = _mvmInfoResults;
            Context ctx = this.getApplicationContext();
            new Thread(new Runnable() {
                public void run() {
                    if (_mvmInfoResults.Id == -1)
                        MovieTable.saveMovieinDb(_mvmInfoResults, ctx);
                    else
                        MovieTable.updateMovieByModel(_mvmInfoResults, ctx);
                }
            }).start();
            SharedApiActivity.setMovieScanItem(_movieScanItem);
            this.setResult(RESULT_OK);
        }
        else
        {
            _log.error("global scan item object was null post results, no updates made");
        }

        // The screen always closes after an info result, but RESULT_OK is set only when the scan
        // item existed.
        finish();
    }
}
