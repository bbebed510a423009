/*
 * Entry activity: onCreate hands itself to AutoUpdate with the version XML addresses and starts
 * its check. The game appears only when StartGame swaps in a UnityPlayer view. It also receives
 * two sub-screen results: request 0 carries a chosen server back to AutoUpdate, and request 10
 * carries a picked image into the open feedback dialog. The game reaches AutoUpdate and feedback
 * through the public methods.
 */
package com.alterio.lovedance;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.feedback.FeedBackDialog;
import com.unity3d.player.UnityPlayer;

/**
 * 启动界面:检查更新,安装资源,然后开始游戏.
 */
public class LoveDanceActivity extends Activity {
	/** 版本XML的地址;设备上的 config/urlxml.txt 可以替换它. */
	private static final String VERSION_URL = "http://update.lovedance.invalid/version.xml";
	private static final String TEST_VERSION_URL = "http://update.lovedance.invalid/testversion.xml";
	private static final String CHANNEL = "alterio";

	private AutoUpdate autoUpdate;
	private FeedBackDialog feedBackDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoUpdate = new AutoUpdate(this, getApplicationInfo().icon, VERSION_URL, TEST_VERSION_URL, this, CHANNEL);
		autoUpdate.Check();
	}

	public void StartGame() {
		setContentView(new UnityPlayer(this));
	}

	/** 供游戏调用. */
	public AutoUpdate getAutoUpdate() {
		return autoUpdate;
	}

	/** 供游戏调用:打开反馈窗口. */
	public void showFeedBack(final String accountId, final String serverId) {
		// Building the dialog is posted to the UI thread, so this method can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				feedBackDialog = new FeedBackDialog(LoveDanceActivity.this);
				feedBackDialog.setAccountid(accountId);
				feedBackDialog.setServerId(serverId);
				feedBackDialog.initDialog();
				feedBackDialog.myDialogShow();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 0) {
			autoUpdate.selectServerSuccess(data.getStringExtra("serverIp"), data.getStringExtra("serverName"));
		} else if (requestCode == 10 && feedBackDialog != null) {
			String path = getPicturePath(data.getData());
			feedBackDialog.setPicPath(path);
			feedBackDialog.setPreimageView(BitmapFactory.decodeFile(path));
		}
	}

	private String getPicturePath(Uri uri) {
		String path = uri.getPath();
		// Asks the media store for the file path. If the query returns no cursor or no row, the
		// URI's own path is kept, as for a file URI.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
