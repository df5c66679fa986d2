package com.tornezo.tornezo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the asset html page named by the "name" extra, with the "title" extra on the action bar.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		getActionBar().setTitle(getIntent().getStringExtra("title"));
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));
		webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("name"));
	}
}
