/*
 * Color preferences sub-screen loaded from R.xml.colorprefs, with one action that calls
 * Prefs.colorSetDefaults to restore the color settings and confirms with a toast.
 */
package com.calvaria.android.mediahouselib.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.utils.UiUtil;

import org.apache.log4j.Logger;

public class PrefsColorActivity extends PreferenceActivity {

	private final Logger _log = Logger.getLogger(PrefsColorActivity.class.getSimpleName());

	/**
	 * OnCreate override method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.colorprefs);
		
        // The reset key must exist in the XML, as the lookup result is used without a null check.
        Preference reset = findPreference("key_reset_colors");
        reset.setOnPreferenceClickListener(onResetColorsClick);		
	}
    
	/**
	 * Reset colors on click
	 */
	private OnPreferenceClickListener onResetColorsClick = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {
			_log.info("Reset colors clicked...");

			Prefs.colorSetDefaults();				
			
			UiUtil.showToast(getBaseContext(), R.string.msg_reset_color);
							
			// True marks the click consumed; the toast only confirms that colorSetDefaults has
			// returned.
			return true;
		}
	};
}
