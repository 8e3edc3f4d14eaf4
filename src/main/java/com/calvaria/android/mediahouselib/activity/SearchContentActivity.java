package com.calvaria.android.mediahouselib.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.GridView;

import com.calvaria.android.mediahouselib.ContentListAdapter;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.utils.UiUtil;

import org.apache.log4j.Logger;

public class SearchContentActivity extends BrowseSearchContentActivity {

	private final Logger _log = Logger.getLogger(SearchContentActivity.class.getSimpleName());
		
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		_log.info("onCreate...");
		// The UI is built before onMyCreate. initializeUi inflates into mFrameLayout, which must
		// already exist after super.onCreate.
		GridView lv = initializeUi();
		super.onMyCreate();
		
		// Registers the content grid for a context menu
		registerForContextMenu(lv);
		
		handleIntent(getIntent());				
	}
	
	@Override
    public void onNewIntent(Intent intent) {
        // Replace the stored intent, so a later getIntent returns this newest search and not the
        // one that first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }
	
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The query extra may be absent. The title would then read "...: null" and the search
			// still runs.
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			doSearchQuery(queryString);
		} else {
			_log.error("No ACTION_SEARCH intent");
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		_log.info("onConfigurationChanged...");
	}
	
	private GridView initializeUi() {
		setTheme(R.style.AppTheme_A);
		
		getLayoutInflater().inflate(R.layout.content_layout, mFrameLayout);
	    
		// Setup grid view to show content
		GridView contentListView = (GridView) findViewById(R.id.content_list);        
	    
	    // Create the content adapter, and bind it to our grid view
	    _contentListAdapter = new ContentListAdapter(this, 
	    							R.layout.content_item_layout);
	    contentListView.setAdapter(_contentListAdapter);
	    
	    // Initialize the action bar, and add ability to return to the previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
        
        // Set onclick listener to list
		contentListView.setOnItemClickListener(onContentListViewClick);
		return contentListView;
	}    
	
	private void doSearchQuery(String queryString) {
		  
		try {

			String title = getString(R.string.menu_search) + ": " + queryString;			
				
			getSupportActionBar().setTitle(title);
					
			// Earlier results are cleared only when the search-clean preference is set.
			if (Prefs.getSearchClean()) {
				_contentListAdapter.ClearAdapter(true);
			}			
			
			// Every search starts from container "0", whatever container was shown before.
			_containerId = "0";			
			// Start the search query
			callSearchAsync(_containerId, 0, queryString);
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
		}		
	}
	
	/**
	 * Both steps go through _handler, so this can be called off the UI thread. If the handler is
	 * already gone, no dialog is dismissed and no toast appears.
	 */
	@Override
	public void NoResult() {
		// Remove dialog if not destroyed by now
		if (_handler != null) {			
			if (_dismissDialog != null) {
				_handler.post(_dismissDialog);
			}
						
			// Pop a message
			UiUtil.showToastFromBackground(_handler, getApplicationContext(), 
					R.string.msg_search_no_results);
		}
	}
}
