/*
 * Shows the FAQ page in a WebView when a network is available and connected. Otherwise it hides
 * the progress bar and shows a short no-connection toast.
 */
package com.jm.android.frequencygenerator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.audio.FaqWebViewClient;

public class FaqActivity extends Activity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq_activity);

		final ProgressBar progressBar= findViewById(R.id.progressBar);
		final WebView webView = findViewById(R.id.webview);
		webView.setBackgroundColor(Color.BLACK);
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, so the null check
		// must come first.
		if(connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected())
		     {
			webView.setWebViewClient(new FaqWebViewClient(this,progressBar));
			// clearCache(true) also clears the disk cache, so the FAQ is fetched fresh each time.
			webView.clearCache(true);//no caching
			webView.loadUrl(getResources().getString(R.string.faqFileUrl));
		     }
		 else
		     {
			progressBar.setVisibility(View.GONE);
		    Toast.makeText(this, getResources().getString(R.string.noInternetConnection), Toast.LENGTH_SHORT).show();
		     }
	}
}
