/*
 * Wraps a platform Dialog as a confirm box whose style, layout and view ids are looked up by name
 * through ResourceUtil. The constructor only creates the dialog. initDialog must run next, because
 * it inflates the layout and binds the title, message and two buttons that setTitle, setMessage
 * and the button getters use. Callers attach their own click listeners to the buttons they get
 * back.
 */
package com.alterio.autoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 消息框:标题,消息,确认和取消按钮.
 */
public class AlertDialog {
	private Activity activity;
	private Dialog dialog;
	private TextView title;
	private TextView message;
	private Button buttonYes;
	private Button buttonNo;

	public AlertDialog(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity, ResourceUtil.getStyleId(activity, "dialog"));
	}

	public void initDialog() {
		View view = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId(activity, "ddl_alert_dialog"), null);
		dialog.setContentView(view);
		// The back key cannot close the box, so it stays up until code calls myDialogCancel or
		// colseDialog.
		dialog.setCancelable(false);
		title = (TextView) view.findViewById(ResourceUtil.getId(activity, "alert_title"));
		message = (TextView) view.findViewById(ResourceUtil.getId(activity, "alert_message"));
		buttonYes = (Button) view.findViewById(ResourceUtil.getId(activity, "alert_yes"));
		buttonNo = (Button) view.findViewById(ResourceUtil.getId(activity, "alert_no"));
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public Button getButtonYes() {
		return buttonYes;
	}

	public Button getButtonNo() {
		return buttonNo;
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

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
