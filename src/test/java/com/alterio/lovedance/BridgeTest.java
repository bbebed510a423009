/*
 * Robolectric tests that check how the numeric codes the game sends through InterfaceVN map to app
 * screens. Each test first installs and launches the app and waits for the game view. The open
 * helper then sends a code and builds whatever activity the game activity started. Tests check
 * which web page that activity loaded, or whether it cleared cookies or shared a text. Code 4 is
 * expected to start nothing.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.vn.InterfaceVN;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	@Rule
	public final AppRun run = new AppRun(false);
	private InterfaceVN vn;

	@Before
	public void setUp() throws Exception {
		run.install(3);
		run.launch();
		run.waitFor(run::gameShown);
		// Created after the game view is up, so the codes it sends reach a running game activity.
		vn = new InterfaceVN();
	}

	/** Sends the code as the game does and starts the activity it asks for, if any. */
	private Activity open(int code) throws Exception {
		// The activity start may be posted to the main looper, so the looper is idled before the
		// started intent is read.
		vn.SendUnityMessage(code);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the code started nothing, which is how otherCodesOpenNothing passes
		// with code 4.
		Intent intent = shadowOf(run.activity).getNextStartedActivity();
		// The activity class is rebuilt by name from the intent and driven through setup, so its
		// onCreate runs and loads its page.
		return intent == null ? null : Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private static String loadedUrl(Activity web) {
		// Assumes the WebView is the first child of the content view; any other layout makes this
		// cast fail.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void loginAndAccountCodesShowTheLoginPage() throws Exception {
		Activity login = open(1);
		assertEquals("login", login.getIntent().getStringExtra("from"));
		assertEquals(run.url + "login.html", loadedUrl(login));
		Activity account = open(3);
		assertTrue(account instanceof WebActivity);
		assertEquals("accountStting", account.getIntent().getStringExtra("from"));
		assertEquals(run.url + "login.html", loadedUrl(account));
	}

	@Test
	public void payShowsTheBillPageForTheUserAndServerOfThePaymentString() throws Exception {
		// The payment string is user and server joined by underscores: "12_3" gives userId=12 and
		// serverId=3.
		vn.SetPaymentString("12_3");
		assertEquals(run.url + "bill.html?userId=12&serverId=3", loadedUrl((WebPayActivity) open(2)));
		// A third part is ignored: "7_1_x" still gives userId=7 and serverId=1.
		vn.SetPaymentString("7_1_x");
		assertEquals(run.url + "bill.html?userId=7&serverId=1", loadedUrl(open(2)));
	}

	@Test
	public void logOutClearsTheWebLoginAndCloses() throws Exception {
		CookieManager.getInstance().setCookie(run.url, "session=1");
		Activity logOut = open(6);
		assertTrue(logOut instanceof LogOutActivity && logOut.isFinishing());
		// A null cookie for the page URL shows that the cookie set just before was cleared by the
		// log-out screen.
		assertNull(CookieManager.getInstance().getCookie(run.url));
	}

	@Test
	public void shareOffersTheGameThroughTheShareSheetAndCloses() throws Exception {
		Activity share = open(7);
		// The share screen starts a chooser that wraps the SEND intent, so the SEND intent is read
		// from the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("LoveDance", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	@Test
	public void otherCodesOpenNothing() throws Exception {
		assertNull(open(4));
	}
}
