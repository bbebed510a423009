/*
 * Wraps a Dialog that shows the update screen: a tip text, a progress bar and a done/total size
 * line, with layout and ids found by name through ResourceUtil. initDialog must run after
 * construction and before any setter, because it binds these views. showLoading hides the bar and
 * the size line for a plain waiting message, and showProcess brings them back for a download or an
 * unpack.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alterio.util.Strings;

/**
 * 更新界面:提示,进度条和已下载量.
 */
public class WelcomeLoadingView {
	private Activity activity;
	private Dialog dialog;
	private TextView tip;
	private ProgressBar progress;
	private TextView downSize;
	private DialogInterface.OnCancelListener onCancelListener;

	public WelcomeLoadingView(Activity activity) {
		this.activity = activity;
		// 返回键不关闭更新界面,只通知取消监听器(如取消下载扩展包).
		dialog = new Dialog(activity, ResourceUtil.getStyleId(activity, "dialog")) {
			@Override
			public void onBackPressed() {
				// Without a listener, the back key does nothing at all.
				if (onCancelListener != null) {
					onCancelListener.onCancel(this);
				}
			}
		};
	}

	public void initDialog() {
		View view = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId(activity, "ddl_welcome_loading"), null);
		dialog.setContentView(view);
		tip = (TextView) view.findViewById(ResourceUtil.getId(activity, "loading_tip"));
		progress = (ProgressBar) view.findViewById(ResourceUtil.getId(activity, "loading_progress"));
		downSize = (TextView) view.findViewById(ResourceUtil.getId(activity, "loading_size"));
	}

	public void myDialogShow() {
		dialog.show();
	}

	public void myDialogCancel() {
		dialog.cancel();
	}

	public void colseDialog() {
		dialog.dismiss();
	}

	/** 显示进度条和已下载量. */
	public void showProcess() {
		progress.setVisibility(View.VISIBLE);
		downSize.setVisibility(View.VISIBLE);
	}

	/** 只显示一条等待消息. */
	public void showLoading(String text) {
		progress.setVisibility(View.GONE);
		downSize.setVisibility(View.GONE);
		tip.setText(text);
	}

	public void setTipMessage(String text) {
		tip.setText(text);
	}

	public void setProgress(int value) {
		progress.setProgress(value);
	}

	public void setDownUpdate(long done, long total) {
		// Both values go through Strings.getUnitFileSize, so 1536 and 1048576 show as 1.5KB/1MB.
		downSize.setText(Strings.getUnitFileSize(done) + "/" + Strings.getUnitFileSize(total));
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		// Only the back key handler reads this listener; myDialogCancel does not pass through it.
		onCancelListener = listener;
	}
}
