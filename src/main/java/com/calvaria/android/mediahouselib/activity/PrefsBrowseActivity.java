package com.calvaria.android.mediahouselib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;

import org.apache.log4j.Logger;

/**
 * Browse settings screen. The folder and item limits of the folder walk are ints (Prefs reads them
 * with getInt), so they are picked in a number dialog and written here.
 */
public class PrefsBrowseActivity extends PreferenceActivity {

	private final Logger _log = Logger.getLogger(PrefsBrowseActivity.class.getSimpleName());

	private static final String KEY_RECURSION_LIMIT = "key_recursion_limit";
	private static final String KEY_RECURSION_ITEM_LIMIT = "key_recursion_item_limit";

	/** Folder limit: 1 to 200 folders. */
	private static final int FOLDER_MIN = 1;
	private static final int FOLDER_MAX = 200;
	/** Item limit: 25 to 2000 items in steps of 25. */
	private static final int ITEM_STEP = 25;
	private static final int ITEM_STEPS = 80;

	private Preference _recursionLimit;
	private Preference _recursionItemLimit;

	/**
	 * OnCreate override method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_browse);

		_recursionLimit = findPreference(KEY_RECURSION_LIMIT);
		_recursionLimit.setOnPreferenceClickListener(onRecursionLimitClick);

		_recursionItemLimit = findPreference(KEY_RECURSION_ITEM_LIMIT);
		_recursionItemLimit.setOnPreferenceClickListener(onRecursionItemLimitClick);

		updateSummaries();
	}

	private void updateSummaries() {
		_recursionLimit.setSummary(getString(R.string.ps_recursion_limit_value, Prefs.getRecursionLimit()));
		_recursionItemLimit.setSummary(getString(R.string.ps_recursion_item_limit_value, Prefs.getRecursionItemLimit()));
	}

	private OnPreferenceClickListener onRecursionLimitClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Recursion limit clicked...");
			final NumberPicker picker = new NumberPicker(PrefsBrowseActivity.this);
			picker.setMinValue(FOLDER_MIN);
			picker.setMaxValue(FOLDER_MAX);
			picker.setWrapSelectorWheel(false);
			picker.setValue(Math.max(FOLDER_MIN, Math.min(FOLDER_MAX, Prefs.getRecursionLimit())));

			showNumberDialog(pref.getTitle(), picker, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					picker.clearFocus();
					storeInt(KEY_RECURSION_LIMIT, picker.getValue());
				}
			});
			return true;
		}
	};

	private OnPreferenceClickListener onRecursionItemLimitClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Recursion item limit clicked...");
			String[] values = new String[ITEM_STEPS];
			for (int i = 0; i < ITEM_STEPS; i++) {
				values[i] = String.valueOf((i + 1) * ITEM_STEP);
			}
			final NumberPicker picker = new NumberPicker(PrefsBrowseActivity.this);
			picker.setMinValue(0);
			picker.setMaxValue(ITEM_STEPS - 1);
			picker.setDisplayedValues(values);
			picker.setWrapSelectorWheel(false);
			// The current value rounded to the nearest step.
			int index = Math.round(Prefs.getRecursionItemLimit() / (float) ITEM_STEP) - 1;
			picker.setValue(Math.max(0, Math.min(ITEM_STEPS - 1, index)));

			showNumberDialog(pref.getTitle(), picker, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					picker.clearFocus();
					storeInt(KEY_RECURSION_ITEM_LIMIT, (picker.getValue() + 1) * ITEM_STEP);
				}
			});
			return true;
		}
	};

	private void showNumberDialog(CharSequence title, NumberPicker picker, DialogInterface.OnClickListener onOk) {
		FrameLayout frame = new FrameLayout(this);
		frame.addView(picker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		new AlertDialog.Builder(this).setTitle(title).setView(frame)
				.setPositiveButton(R.string.dlg_ok, onOk)
				.setNegativeButton(R.string.dlg_cancel, null)
				.show();
	}

	/**
	 * Written to the preferences this screen (and Prefs) read.
	 */
	private void storeInt(String key, int value) {
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
		_log.info(String.format("Set in shared preference. key: %s, value: %d.", key, value));
		updateSummaries();
	}
}
