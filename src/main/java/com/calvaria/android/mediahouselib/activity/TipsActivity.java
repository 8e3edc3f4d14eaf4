package com.calvaria.android.mediahouselib.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.calvaria.android.mediahouselib.R;

import org.apache.log4j.Logger;

/**
 * Tips and known issues, a page from a raw HTML resource shown in the navigation drawer activity.
 */
public class TipsActivity extends NavigationDrawerActivity {

	private final Logger _log = Logger.getLogger(TipsActivity.class.getSimpleName());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_log.info("Create and show tips activity...");

		// Loaded the way the first-run dialogs load their pages.
		WebView webView = loadIntoWebView(R.raw.tips);
		mFrameLayout.addView(webView);

		setTitle(R.string.pt_tips);
		// The drawer icon becomes an up arrow; its click (NavigationDrawerActivity.onClick) closes
		// this screen.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
}
