/*
 * Shows the browse settings from a preference XML resource and lets the user set the two integer
 * walk limits through a number picker dialog. onCreate finds both limit preferences, gives them
 * one shared click listener and fills their summaries. A click opens a dialog seeded with the
 * current value and bounded per key. The chosen number is stored under the clicked key, and both
 * summaries are then refreshed.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.numberpicker.NumberPickerDialog;

import org.apache.log4j.Logger;

/**
 * Browse settings screen. The folder and item limits of the folder walk are ints (Prefs reads them
 * with getInt), so they are picked in a number dialog and written here.
 */
public class PrefsBrowseActivity extends PreferenceActivity {

	private final Logger _log = Logger.getLogger(PrefsBrowseActivity.class.getSimpleName());

	/**
	 * Each key is used both to find its preference and as the storage key storeInt writes under.
	 */
	private static final String KEY_RECURSION_LIMIT = "key_recursion_limit";
	private static final String KEY_RECURSION_ITEM_LIMIT = "key_recursion_item_limit";

	private Preference _recursionLimit;
	private Preference _recursionItemLimit;

	/**
	 * OnCreate override method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_browse);

		// findPreference gives null when the XML has no preference with this key, so the listener
		// call below would then throw.
		_recursionLimit = findPreference(KEY_RECURSION_LIMIT);
		_recursionLimit.setOnPreferenceClickListener(onLimitClick);

		_recursionItemLimit = findPreference(KEY_RECURSION_ITEM_LIMIT);
		_recursionItemLimit.setOnPreferenceClickListener(onLimitClick);

		// Sets the summaries from the stored values, so they show before any click.
		updateSummaries();
	}

	private void updateSummaries() {
		_recursionLimit.setSummary(getString(R.string.ps_recursion_limit_value, Prefs.getRecursionLimit()));
		_recursionItemLimit.setSummary(getString(R.string.ps_recursion_item_limit_value, Prefs.getRecursionItemLimit()));
	}

	/**
	 * Folder limit 1 to 200 folders, item limit 25 to 2000 items.
	 */
	private OnPreferenceClickListener onLimitClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference pref) {
			final String key = pref.getKey();
			_log.info(key + " clicked...");
			// Any key other than the folder key gets the item bounds, so the item limit dialog
			// allows 25 to 2000.
			boolean folders = KEY_RECURSION_LIMIT.equals(key);
			NumberPickerDialog dialog = folders
					? new NumberPickerDialog(PrefsBrowseActivity.this, 4, Prefs.getRecursionLimit(), 1, 200)
					: new NumberPickerDialog(PrefsBrowseActivity.this, 4, Prefs.getRecursionItemLimit(), 25, 2000);
			dialog.setTitle(pref.getTitle());
			dialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
				@Override
				public void onNumberSet(int number) {
					// The key is captured from the click, so the number goes to the preference
					// that opened this dialog.
					storeInt(key, number);
				}
			});
			dialog.show();
			return true;
		}
	};

	/**
	 * Written to the preferences this screen (and Prefs) read.
	 */
	private void storeInt(String key, int value) {
		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
		editor.putInt(key, value);
		// commit finishes the write before updateSummaries runs.
		editor.commit();
		_log.info(String.format("Set in shared preference. key: %s, value: %d.", key, value));
		updateSummaries();
	}
}
