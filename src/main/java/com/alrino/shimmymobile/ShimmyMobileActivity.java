package com.alrino.shimmymobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** The start: the dashboard page, under the activation form until this device has a token. */
public class ShimmyMobileActivity extends FragmentActivity {

	public String		token;
	public boolean		manualLogin = false;
	private String		dashboardUrl;
	private String		noticeId;
	private String		firebaseToken;
	private WebView		webView;

	// hands the token that ShimmyFirebaseMessagingService broadcasts on to the dashboard's server
	private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			firebaseToken = intent.getStringExtra("firebase-token");
			loadDashboardUrl();
			reload(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		registerReceiver(tokenReceiver, new IntentFilter("FIREBASE-TOKEN"));

		noticeId = getIntent().getStringExtra("notice_id");
		token = getSharedPreferences("extradata", MODE_PRIVATE).getString("token", null);
		if (token != null) {
			loadDashboardUrl();
			reload(false);
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShimmyMobileActivationFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(tokenReceiver);
		super.onDestroy();
	}

	/** Builds the dashboard address: for this device's token, unless the user logged in by hand. */
	public void loadDashboardUrl() {
		Uri.Builder url = Uri.parse(getString(R.string.dashboard_url)).buildUpon();
		if (!manualLogin && token != null) {
			url.appendQueryParameter("token", token);
		}
		if (noticeId != null) {
			url.appendQueryParameter("notice_id", noticeId);
		}
		if (firebaseToken != null) {
			url.appendQueryParameter("firebase_token", firebaseToken);
		}
		dashboardUrl = url.build().toString();
	}

	/** Loads the dashboard; after an activation, for the new token and without the form. */
	public void reload(boolean activated) {
		if (activated) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
			loadDashboardUrl();
		}
		webView.loadUrl(dashboardUrl);
	}

}
