/*
 * Fills the screen with a WebView that has JavaScript on and a plain WebViewClient, so links open
 * inside the activity. Subclasses change only getUrl, and AutoUpdate.config must already hold the
 * address.
 */
package com.alterio.lovedance;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alterio.autoupdate.AutoUpdate;

/**
 * 网页登录和账号设置:显示版本XML中的 loginurl.
 */
public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getUrl());
	}

	protected String getUrl() {
		return AutoUpdate.config.loginUrl;
	}
}
