/*
 * Shows no screen of its own: onCreate opens the system chooser for a plain-text send carrying the
 * l5_app_name string, then finishes and leaves the chooser on top.
 */
package com.alterio.lovedance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alterio.autoupdate.ResourceUtil;

/**
 * 分享:用系统的分享菜单分享游戏后关闭.
 */
public class ShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(ResourceUtil.getStringId(this, "l5_app_name")));
		startActivity(Intent.createChooser(intent, null));
		finish();
	}
}
