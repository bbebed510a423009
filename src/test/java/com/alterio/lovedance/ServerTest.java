/*
 * Robolectric tests for how the launch reads the version XML that AppRun serves and acts on its
 * properties. Each test starts from an installed state and edits run.version before launching. The
 * properties cover server sections, maintenance and open flags, the resource URL and the test XML.
 * Some tests cover the extra package downloaded over a base install. Outcomes are checked through
 * the saved Servers.ini, the recorded screens and AutoUpdate's getters.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.alterio.autoupdate.AutoUpdate;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	@Rule
	public final AppRun run = new AppRun(false);

	@Before
	public void setUp() throws Exception {
		run.install(3);
	}

	@Test
	public void withTwoSectionsThePickedServerIsSavedAndTheGameStarts() throws Exception {
		// Two sections make the launch start SelectServerActivity for result instead of going
		// straight to the game.
		run.version.put("section", "2");
		run.version.put("sectionname2", "二区");
		run.version.put("sectionip2", "127.0.0.2");
		run.launch();
		ShadowActivity shadow = shadowOf(run.activity);
		run.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, request.intent).setup().get();
		ListView list = select.getListView();
		assertEquals(2, list.getCount());
		assertEquals("一区", list.getItemAtPosition(0));
		assertEquals("二区", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		// The picker's own result code and intent are passed back by hand, because Robolectric
		// does not deliver the result itself.
		shadow.receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		run.waitFor(run::gameShown);
		// Picking position 1 saves the second section's IP to Servers.ini.
		assertTrue(run.read("config/Servers.ini").contains("serverIp=127.0.0.2"));
	}

	@Test
	public void maintenanceOrAClosedServerShowsItsMessageInsteadOfTheGame() throws Exception {
		run.version.put("ismaintain", "1");
		run.launch();
		run.waitForText("[服务器维护中]");
		assertFalse(run.gameShown());
		// ismaintain is checked first; it must be cleared before the closed-server message can
		// show.
		run.version.put("ismaintain", "0");
		run.version.put("isopen", "0");
		run.launch();
		run.waitForText("[服务器未开放]");
		assertFalse(run.gameShown());
	}

	@Test
	public void anUnreadableLocalVersionOrAnInvalidConfigShowsItsErrorInsteadOfTheGame() throws Exception {
		File local = new File(run.resDir, "config/version8.txt");
		local.delete();
		// A folder where the version file should be makes the local version unreadable, which
		// shows a different error than a bad config.
		local.mkdir();
		run.launch();
		run.waitForText(run.string("l5_local_res_error"));
		assertFalse(run.gameShown());
		local.delete();
		// With the folder gone, only the missing resurl is left to make the config invalid.
		run.version.remove("resurl");
		run.launch();
		run.waitForText(run.string("l5_boot_configuration_errors"));
		assertFalse(run.gameShown());
	}

	@Test
	public void aMissingOrIncompleteVersionXmlShowsConnectionFailed() throws Exception {
		run.write("config/urlxml.txt", run.url + "missing.xml");
		run.launch();
		run.waitForText(run.string("l5_server_connection_failed"));
		run.write("config/urlxml.txt", run.url + "version.xml");
		// A served XML without the section property counts as a connection failure, the same as a
		// missing XML.
		run.version.remove("section");
		run.launch();
		run.waitForText(run.string("l5_server_connection_failed"));
	}

	@Test
	public void anInstalledApkAheadByIverReadsTheTestVersionXml() throws Exception {
		run.version.put("sectionip1", "127.0.0.3");
		run.writeVersion("test.xml");
		run.version.put("sectionip1", "127.0.0.1");
		run.version.put("apkver", "2008");
		// The test XML URL is set after the activity is created and before the version is checked,
		// through the afterCreate hook.
		run.afterCreate = () -> AutoUpdate.config.testverurl = run.url + "test.xml";
		run.launch();
		run.waitFor(run::gameShown);
		assertTrue(run.read("config/Servers.ini").contains("serverIp=127.0.0.3"));
	}

	@Test
	public void theGameReadsTheVersionXmlThroughItsAutoUpdate() throws Exception {
		run.serve("ext/extall.zip", new byte[3000]);
		run.launch();
		run.waitFor(run::gameShown);
		AutoUpdate update = run.activity.getAutoUpdate();
		// The size comes from the served 3000-byte file: 3000 / 1024 = 2.9297, shown as 2.93KB.
		assertEquals("2.93KB", update.getExtraPackageSize());
		assertEquals(run.url + "login.html", update.getLoginUrl());
		assertEquals(run.url + "bill.html", update.getBillUrl());
		// Only the length is compared, so any two-character section name passes.
		assertEquals("二区".length(), update.getProperties("sectionname1").length());
		assertFalse(update.isBasePackage());
	}

	private AutoUpdate launchBaseInstall() throws Exception {
		// Deleting this marker file makes the launch count as a first install, so the base bundle
		// is unpacked.
		new File(run.resDir, "config/isFirst1413361764473.txt").delete();
		run.version.put("baseresurl", run.url + "base/");
		run.version.put("baseresver", "3");
		run.version.put("baseallresver", "3");
		run.launch(UpdateTest.BaseBundleActivity.class);
		run.waitFor(run::gameShown);
		assertTrue(run.activity.getAutoUpdate().isBasePackage());
		return run.activity.getAutoUpdate();
	}

	@Test
	public void theExtraPackageIsDownloadedUnzippedAndReportedToTheGame() throws Exception {
		// The served zip's MD5 is put in the XML, so the downloaded package is checked against it.
		run.version.put("extmd5", run.serveZip("ext/extall.zip", 3, 5000));
		AutoUpdate update = launchBaseInstall();
		update.showDownloadExtraPackage();
		// The download ends by sending MainLogic.OnPackageDownloaded() to the game, which shows up
		// in the Unity log.
		run.waitFor(() -> ShadowLog.getLogsForTag("Unity").toString().contains("MainLogic.OnPackageDownloaded()"));
		assertTrue(new File(run.resDir, "data/pad3.bin").exists());
		assertFalse(update.isBasePackage());
		// No percent progress is left on the final screen once the download is done.
		assertFalse(run.screen().contains("%]"));
		assertTrue(run.screens.toString(), run.screens.toString().contains(run.string("l5_updating_res")));
	}

	@Test
	public void backWhileTheExtraPackageDownloadsAsksAndConfirmStopsIt() throws Exception {
		AutoUpdate update = launchBaseInstall();
		new File(run.serverDir, "ext").mkdirs();
		try (RandomAccessFile big = new RandomAccessFile(new File(run.serverDir, "ext/extall.zip"), "rw")) {
			// A sparse 1.5 GB file keeps the download running long enough for the back-button
			// steps to happen during it.
			big.setLength(1500000000L);
		}
		update.showDownloadExtraPackage();
		run.waitForText(run.string("l5_updating_res"));
		Dialog screen = ShadowDialog.getLatestDialog();
		screen.onBackPressed();
		run.waitForText(run.string("l5_cancel_extpackage_tip"));
		run.click(run.string("l5_cancel"));
		// Cancel in the prompt only closes the prompt; the download screen stays up.
		assertTrue(screen.isShowing());
		assertFalse(run.screen().contains(run.string("l5_cancel_extpackage_tip")));
		screen.onBackPressed();
		run.click(run.string("l5_confirm"));
		assertTrue(run.screen().contains(run.string("l5_canceling_extpackage")));
		run.waitFor(() -> !screen.isShowing());
		// After a confirmed stop the game is still shown and the install is still a base package.
		assertTrue(run.gameShown() && update.isBasePackage());
	}

	@Test
	public void theExtraPackageCanBeCancelledBeforeItsDownloadBegins() throws Exception {
		AutoUpdate update = launchBaseInstall();
		// With no active network the download fails before it begins, and an error box shows.
		shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		update.showDownloadExtraPackage();
		run.waitForText(run.string("l5_network_error"));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The error box is the newest dialog, so the download screen is the second-to-last shown
		// dialog.
		Dialog screen = shown.get(shown.size() - 2);
		screen.onBackPressed();
		run.click(run.string("l5_confirm"));
		run.waitFor(() -> !screen.isShowing());
	}
}
