/*
 * Settings screen that loads the main preference hierarchy from XML, wires click handlers that
 * open sub-screens or web pages or clear the image disc cache, and reacts to stored preference
 * changes. onCreate registers this activity with Prefs as a change listener and onDestroy removes
 * it, so changes are handled only while the screen exists. Changes are routed by key. Turning file
 * logging on may start a runtime storage permission request, whose answer comes back through
 * onRequestPermissionsResult. A new download folder is validated and may fall back to the default,
 * and new movie filter words rebuild the regex and raise an updated flag.
 */
package com.calvaria.android.mediahouselib.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback;
import android.support.v4.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.utils.FileUtils;
import com.calvaria.android.mediahouselib.utils.UiUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Preference activity class 
 *
 */
public class PrefsActivity extends PreferenceActivity implements 
			OnSharedPreferenceChangeListener, OnRequestPermissionsResultCallback {
	
	private final Logger _log = Logger.getLogger(PrefsActivity.class.getSimpleName());
	
	// Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Permissions requested together when file logging is switched on; grant results come back in
     * this order, so index 0 is write storage.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
	
	/**
	 * OnCreate override method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call. Every key looked up below has to exist in
		// R.xml.prefs, because each result is dereferenced without a null check and a missing key
		// throws NullPointerException.
		addPreferencesFromResource(R.xml.prefs);
		
		// Register the listener whenever a key changes            
        Prefs.registerPrefChangeListener(this);
        
        Preference browse = findPreference("key_browse");
        browse.setOnPreferenceClickListener(onBrowseSettingClick);
        
        Preference knownIssues = findPreference("key_tips");
        knownIssues.setOnPreferenceClickListener(onTipsClick);

        Preference showSupport = findPreference("key_showsupport");
        showSupport.setOnPreferenceClickListener(onShowSupportClick);
        
        Preference cling = findPreference("key_cling");
        cling.setOnPreferenceClickListener(onClingClick);
        
        Preference tmdb = findPreference("key_tmdb");
        tmdb.setOnPreferenceClickListener(onTMDbClick);
        
        Preference clearCache = findPreference("key_clear_cache");
        clearCache.setOnPreferenceClickListener(onClearCacheClick);
        
        // Puts the current download path into the summary as soon as the screen opens.
        updateDownloadSummary();
        
        Preference colors = findPreference("key_colors");
        colors.setOnPreferenceClickListener(onColorSettingClick);
        
        Preference photo = findPreference("key_photo");
        photo.setOnPreferenceClickListener(onPhotoSettingClick);
        
        // Runs on every open, so the movie filter regex is rebuilt each time this screen is
        // created.
        updateFilterMovieWordsSummary();       				
	}
    
	/**
	 * OnDestroy override method 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate so this activity stops receiving change
		// callbacks once it is destroyed.
		Prefs.unregisterPrefChangeListener(this);
	}
	
	/**
	 * Override and handle on prefs change
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,	 String key) {
		_log.info("onSharedPreferenceChanged for key: " + key);
				
		// Only switching file logging on asks for permission; switching it off, or already holding
		// the permission, does nothing here.
		if (key.equals("key_logtofile")) {
			if (Prefs.canLogTofile()) {
				// Check if we have write permission
		        int permission = ContextCompat.checkSelfPermission(this,
		                Manifest.permission.WRITE_EXTERNAL_STORAGE);

		        // requestPermissions returns at once; the user's answer arrives later in
		        // onRequestPermissionsResult.
		        if (permission != PackageManager.PERMISSION_GRANTED) {
		            // We don't have permission so prompt the user
		            ActivityCompat.requestPermissions(
		                    this,
		                    PERMISSIONS_STORAGE,
		                    REQUEST_EXTERNAL_STORAGE
		            );		            
		        }
			}
		}
		else if (key.equals("key_download_folder")) {
			onDownloadFolderChange();
		} else if (key.equals("key_filtermovie_words")) {
			onFilterMovieWordsChange();
		}
	}

	/**
	 * Handle dangerous write permission request result
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    // An empty grantResults array, as passed when the request is interrupted, counts as a
	    // denial. Only index 0 is read because a single permission is requested.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        // We now have permission to write file
	    	UiUtil.showToast(getBaseContext(), R.string.msg_apply_onstart);
	    } else {		    	
	    	UiUtil.showToast(getBaseContext(), R.string.msg_perm_filelogger);
	    	// Reverts the stored setting so file logging stays off without the permission.
	    	Prefs.setLogToFile(false);		    	
	    	// The check box shows what it last wrote, so it is unticked too
	    	((CheckBoxPreference) findPreference(Prefs.KEY_LOG_TO_FILE)).setChecked(false);
	    }
	}
	
    /**
     * Preference OnClick handlers
     */
    
    private OnPreferenceClickListener onBrowseSettingClick = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Browse setting clicked...");

			Intent i = new Intent(getApplicationContext(), PrefsBrowseActivity.class);
			startActivity(i);

			// Returning false leaves the click unconsumed so default preference handling can still
			// run; handlers that return true mark it as consumed.
			return false;
		}
	};
	
	private OnPreferenceClickListener onPhotoSettingClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Photo setting clicked...");

			Intent i = new Intent(getApplicationContext(), PrefsPhotoActivity.class);
			startActivity(i);

			return false;
		}
	};
	
	private OnPreferenceClickListener onClingClick = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Cling pref clicked...");
			
			// Opens the page in whatever app handles ACTION_VIEW for web URIs; startActivity
			// throws ActivityNotFoundException if none is installed.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://teleal.org/projects/cling/"));
        	startActivity(i);
        	
			return true;
		}
	};
	
   private OnPreferenceClickListener onTMDbClick = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("TMDb pref clicked...");
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.themoviedb.org/"));
        	startActivity(i);
        	
			return true;
		}
	};
	
   private OnPreferenceClickListener onTipsClick = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Tips clicked...");
			
			Intent i = new Intent(getApplicationContext(), TipsActivity.class);
			startActivity(i);
        	
			return false;
		}
	};
	
	private OnPreferenceClickListener onShowSupportClick = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Show support clicked...");
			
			Intent i = new Intent(getApplicationContext(), ShowSupportActivity.class);
			startActivity(i);
        	
			return false;
		}
	};
	
	private OnPreferenceClickListener onClearCacheClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Clear cache clicked...");

			// The loader may be null, so the in-progress toast always shows but the done toast
			// appears only after clearDiscCache ran on a real loader.
			ImageLoader il = MediaHubApplication.getImageLoaderInstance(getApplicationContext());
			UiUtil.showToast(getBaseContext(), R.string.msg_clearing_cache);

			if (il != null) {				
				il.clearDiscCache();				
				UiUtil.showToast(getBaseContext(), R.string.msg_clear_cache);
			}			
							
			return true;
		}
	};		
	
	private OnPreferenceClickListener onColorSettingClick =  new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Colors setting clicked...");

			Intent i = new Intent(getApplicationContext(), PrefsColorActivity.class);
			startActivity(i);

			return false;
		}
	};		

	/**
	 * download folder functions
	 */
	private void updateDownloadSummary() {
		_log.info("Init download summary...");
		
		EditTextPreference dnFolder = (EditTextPreference) findPreference("key_download_folder");
		if (dnFolder != null) {
			// The path goes on the first line and the fixed description on the second, e.g. a
			// stored path of /sdcard/Download gives "/sdcard/Download", a newline, then the
			// description text.
			String summary = String.format("%s\n%s", Prefs.getDownloadPath(this),
					getString(R.string.ps_download_folder));
			dnFolder.setSummary(summary);
		}		
	}
	
	/**
	 * OnDownloadFolderChange function
	 */
	private void onDownloadFolderChange() {
		EditTextPreference dnFolder = (EditTextPreference) findPreference("key_download_folder");
		if (dnFolder != null) {

			// Trimmed so input of only spaces counts as empty and restores the default folder.
			String folderPath = dnFolder.getText().trim();

			if (StringUtils.isEmpty(folderPath)) {
				Prefs.setDownloadDefault(this);
			} else {
				// Anything other than letters, digits, underscore, slash or hyphen is invalid:
				// "Movies/Kids-2" passes, while "My Movies" fails on its space and the default is
				// restored.
				Pattern pattern = Pattern.compile("[^\\w/-]");
			    Matcher matcher = pattern.matcher(folderPath);
			    
			    // Set default if folder name has invalid char or length is
			    // less than one
				if ((folderPath.length() < 1) || matcher.find()) {
					UiUtil.showToast(this, R.string.msg_bad_dnfolder_name);
					Prefs.setDownloadDefault(this);
				}				
				
			    // Test creating folder, use default if failed
			    File folder = FileUtils.getDownloadFolder(this, "");
			    // The creation test runs whether or not the name check failed; a null folder
			    // restores the default.
			    if (folder == null) {
			    	UiUtil.showToast(this, R.string.msg_failed_dnfolder_creation);
			    	Prefs.setDownloadDefault(this);			    	
			    }			    
			}

			// Runs on every branch, so the summary shows whatever path ended up stored, including
			// the default.
			updateDownloadSummary();
		}
	}		
	
	private void updateFilterMovieWordsSummary() {
		_log.info("Init movie words summary...");
		
		EditTextPreference txtMovieWords = (EditTextPreference) findPreference("key_filtermovie_words");
		if (txtMovieWords != null) {
			// The stored words are written back into the edit field and shown as the first summary
			// line, keeping field, summary and Prefs in agreement.
			String filterTxt = Prefs.getMovieFilterWords();
			
			String summary = String.format("%s\n%s", filterTxt , getString(R.string.ps_filtermovie_words));
			txtMovieWords.setSummary(summary);
			txtMovieWords.setText(filterTxt);
			
			// Check and set the pattern
			Prefs.initMovieFilterRegex();
		}		
	}
	
	private void onFilterMovieWordsChange() {
		// Summary and regex are refreshed first, then the flag tells readers of the filter that
		// the words changed.
		updateFilterMovieWordsSummary();
		
		// Update the pattern
		Prefs.setFilterMovieWordsUpdated(true);
	}
}
