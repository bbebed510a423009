/*
 * Robolectric tests for the feedback dialog that the game opens with showFeedBack and an account
 * and server id. The server directory serves a questions.txt whose lines fill the problem-type
 * drop-down. Sent forms are stored under feedback/<n> on that server. Helpers find dialog views by
 * resource name, fill and send the form, and wait for a toast whose text comes from a string
 * resource. Together the tests cover the drop-down contents, each validation toast, a post with a
 * picture and one without, a failed post, and missing URL or network.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alterio.autoupdate.AutoUpdate;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Rule
	public final AppRun run = new AppRun(false);
	private File questions;

	@Before
	public void setUp() throws Exception {
		run.install(3);
		// Each line of this file becomes one problem type; the tests delete or rewrite it to
		// control what the dialog loads.
		questions = new File(run.serverDir, "questions.txt");
		Files.write(questions.toPath(), "账号问题\n充值问题\n".getBytes(StandardCharsets.UTF_8));
	}

	private void startGame() throws Exception {
		run.launch();
		run.waitFor(run::gameShown);
	}

	/** Opens the dialog as the game does and waits for the problem types. */
	private Dialog open() throws Exception {
		// The types load in the background, so the method polls the adapter rather than reading it
		// at once.
		run.activity.showFeedBack("10086", "3");
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner types = view(dialog, "change_problem_type");
		run.waitFor(() -> types.getAdapter().getCount() == 2);
		return dialog;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(Dialog dialog, String id) {
		// Looks ids up by name at run time, so the test needs no reference to the app's R class.
		// The unchecked cast means a wrong view type only fails at the caller.
		return (T) dialog.findViewById(run.activity.getResources().getIdentifier(id, "id", run.activity.getPackageName()));
	}

	/**
	 * Always picks position 0 of the drop-down before filling the three text fields and clicking
	 * send.
	 */
	private void send(Dialog dialog, String describe, String phone, String qq) {
		((Spinner) view(dialog, "change_problem_type")).setSelection(0);
		((EditText) view(dialog, "change_problem_describe")).setText(describe);
		((EditText) view(dialog, "sender_phone")).setText(phone);
		((EditText) view(dialog, "sender_qq")).setText(qq);
		view(dialog, "send_button").performClick();
	}

	/** The fields draw as light boxes: typed text and hints must be dark on them. */
	private void assertFieldsReadable(Dialog dialog) {
		for (String id : new String[] { "change_problem_describe", "sender_phone", "sender_qq" }) {
			EditText field = view(dialog, id);
			for (int color : new int[] { field.getCurrentTextColor(), field.getCurrentHintTextColor() }) {
				// The sum of the three channels is capped at 384, so each channel averages at most
				// 128. Black (0) passes; white (765) and light grey such as 200,200,200 (600)
				// fail.
				assertTrue(id, Color.red(color) + Color.green(color) + Color.blue(color) <= 384);
			}
		}
	}

	private void waitForToast(String name) throws Exception {
		// Compares the text of the latest toast with the string resource of that name, polling
		// until they match.
		run.waitFor(() -> run.string(name).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theDropDownHoldsTheServersTypesAfterThePrompt() throws Exception {
		startGame();
		Spinner types = view(open(), "change_problem_type");
		assertEquals(run.string("l5_feedback_check_select"), types.getAdapter().getItem(0));
		assertEquals("充值问题", types.getAdapter().getItem(2));
	}

	@Test
	public void incompleteFormsShowTheirToastAndSendNothing() throws Exception {
		// With no questions file the type list cannot load, so the failure toast shows and the
		// first send is refused for having no type.
		questions.delete();
		startGame();
		run.activity.showFeedBack("10086", "3");
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitForToast("l5_feedback_select_faile");
		view(dialog, "send_button").performClick();
		waitForToast("l5_feedback_check_select");
		view(dialog, "close_button").performClick();

		// Restoring the file and reopening gives a working list; the checks then run in form
		// order: description, then a contact, then the phone.
		Files.write(questions.toPath(), "账号问题\n充值问题\n".getBytes(StandardCharsets.UTF_8));
		dialog = open();
		send(dialog, "", "", "");
		waitForToast("l5_feedback_check_question");
		send(dialog, "进不去游戏", "", "");
		waitForToast("l5_feedback_check_link");
		// A three-digit phone fails the phone check, while an empty phone with a QQ number is
		// accepted in the later tests.
		send(dialog, "进不去游戏", "123", "");
		waitForToast("l5_feedback_callphone_check");
		// No feedback folder on the server proves that none of the refused forms was posted.
		assertFalse(new File(run.serverDir, "feedback").exists());
	}

	@Test
	public void aFeedbackIsPostedWithItsPictureThenWithoutOne() throws Exception {
		startGame();
		Dialog dialog = open();
		view(dialog, "select_upload").performClick();
		ShadowActivity.IntentForResult pick = shadowOf(run.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picker is started for result with request code 10, and the result below is sent back
		// with that same request.
		assertEquals(10, pick.requestCode);
		File picture = File.createTempFile("picture", ".png");
		picture.deleteOnExit();
		// Writes a real 4x4 PNG, because the preview must decode an image from the returned file
		// Uri.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(run.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertNotNull(((ImageView) view(dialog, "upload_preview")).getDrawable());

		// Readability is checked before and after sending, since sending changes the form's state.
		assertFieldsReadable(dialog);
		send(dialog, "进不去游戏", "13800000000", "12345");
		assertFieldsReadable(dialog);
		// Both buttons are disabled while the post runs, which stops a second send or a new
		// picture mid-post.
		assertFalse(view(dialog, "send_button").isEnabled() || view(dialog, "select_upload").isEnabled());
		waitForToast("l5_feedback_success");
		assertFalse(dialog.isShowing());
		Properties fields = new Properties();
		// The server stores the form as a UTF-8 properties file in a numbered folder; the first
		// post lands in feedback/1.
		fields.load(new InputStreamReader(new FileInputStream(new File(run.serverDir, "feedback/1/fields.txt")), "UTF-8"));
		assertEquals("账号问题|10086|进不去游戏|13800000000|12345|3|com.alterio.lovedance",
				String.join("|", fields.getProperty("question"), fields.getProperty("account"), fields.getProperty("content"),
						fields.getProperty("cellphone"), fields.getProperty("qq"), fields.getProperty("serverId"),
						fields.getProperty("pid")));
		assertTrue(fields.getProperty("deviceType").contains("Android"));
		// The picture is stored under its own file name and must match the picked file byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(picture.toPath()),
				Files.readAllBytes(new File(run.serverDir, "feedback/1/" + picture.getName()).toPath()));

		Dialog again = open();
		send(again, "充值没到账", "", "12345");
		run.waitFor(() -> !again.isShowing());
		// The second post has no picture, so its folder holds only one file.
		assertEquals(1, new File(run.serverDir, "feedback/2").list().length);
	}

	@Test
	public void aFailedSendShowsTheFailToastAndEnablesTheForm() throws Exception {
		startGame();
		Dialog dialog = open();
		// the server cannot store it: a file stands where its feedback folder goes
		Files.write(new File(run.serverDir, "feedback").toPath(), new byte[0]);
		send(dialog, "进不去游戏", "", "12345");
		waitForToast("l5_feedback_fail");
		// After a failure both buttons are enabled again, so the user can retry.
		assertTrue(view(dialog, "send_button").isEnabled() && view(dialog, "select_upload").isEnabled());
	}

	@Test
	public void noFeedbackUrlOrNoNetworkShowsItsToast() throws Exception {
		run.version.remove("feedbackurl");
		startGame();
		run.activity.showFeedBack("10086", "3");
		waitForToast("l5_feedback_no_found_url");
		// The URL is set straight on the shared config, so the second call gets past the URL check
		// and fails only on the network.
		AutoUpdate.config.feedbackUrl = run.url + "fb/";
		ConnectivityManager cm = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		run.activity.showFeedBack("10086", "3");
		waitForToast("l5_feedback_net_faile");
	}
}
