/*
 * Shows nothing: onCreate clears all WebView cookies and finishes at once, so the next web page
 * loads without stored cookies.
 */
package com.alterio.lovedance;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;

/**
 * 注销:清除网页登录的cookie后关闭.
 */
public class LogOutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieManager.getInstance().removeAllCookie();
		finish();
	}
}
