/*
 * Shows the photo viewer settings, built entirely from a preference XML resource, with no click
 * handling or writes of its own.
 */
package com.calvaria.android.mediahouselib.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.calvaria.android.mediahouselib.R;

import org.apache.log4j.Logger;

/**
 * Photo viewer settings screen.
 */
public class PrefsPhotoActivity extends PreferenceActivity {

	private final Logger _log = Logger.getLogger(PrefsPhotoActivity.class.getSimpleName());

	/**
	 * OnCreate override method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_log.info("onCreate...");
		addPreferencesFromResource(R.xml.prefs_photo);
	}
}
