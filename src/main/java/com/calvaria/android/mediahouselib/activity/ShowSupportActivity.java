/*
 * Support screen whose buttons open the store listing, share a link to the app, start a feedback
 * email and open the pro listing. onCreate runs the base drawer setup, sets showsupport_layout,
 * then chooses the summary text and buy-button visibility by whether the pro package is installed.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;

import org.apache.log4j.Logger;

public class ShowSupportActivity extends NavigationDrawerActivity {

	private final Logger _log = Logger.getLogger(ShowSupportActivity.class.getSimpleName());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// initializeUi must come after setContentView because it looks up views that exist only in
		// this layout.
		super.onMyCreate();
		setContentView(R.layout.showsupport_layout);
		
		initializeUi();
	}
	
	private void initializeUi() {
		_log.info("Create and show support activity...");
		
		// Initialize the action bar and add ability to return to the previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        TextView ssText = (TextView) findViewById(R.id.ss_text);
        Button btnBuy = (Button) findViewById(R.id.btn_buy_license);
        // With the pro package present the buy button is set to GONE rather than INVISIBLE, so it
        // takes no space in the layout.
        if (SharedApiActivity.hasProPackage(this)) {
        	ssText.setText(R.string.msg_summary_showsupport_pro);
        	btnBuy.setVisibility(View.GONE);        
        } else {        	
        	ssText.setText(R.string.msg_summary_showsupport);
        	btnBuy.setVisibility(View.VISIBLE);        
        }
	}
	
	/**
	 * Show support button clicks
	 */
	public void onBtnRateItClick(View view) {
		_log.info("Rate it was clicked.");

		// A market: URI for this app's own listing, built from the package name read at run time.
		String link = "market://details?id=" + view.getContext().getPackageName();		
	
		Uri uri = Uri.parse(link);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	public void onBtnShareItClick(View view) {
		_log.info("Share it was clicked.");
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		
		// app_link is a format string whose placeholder receives the running package name.
		String appLink = String.format(getString(R.string.app_link), view.getContext().getPackageName());
		sharingIntent.putExtra(Intent.EXTRA_TEXT, appLink);
	
		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}
	
	public void onBtnSendFeedbackClick(View view) {
		_log.info("Send Feedback was clicked.");
		
        String[] receipients = new String[]{"feedback@app.example",};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
        // The body carries device and app details from SharedApiActivity, so feedback arrives with
        // that context.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, SharedApiActivity.getDeviceAppDetails(view.getContext()));
        emailIntent.setType("text/html");
        
        startActivity(Intent.createChooser(emailIntent, "Email using"));
	}
	
	public void onBtnBuyLicenseClick(View view) {
		_log.info("Buy license was clicked.");
		
		// Unlike rate-it, this links to the pro package named in resources, not the running one.
		String link = "market://details?id=" + getString(R.string.pro_package_name);		
		
		Uri uri = Uri.parse(link);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
}
