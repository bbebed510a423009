/*
 * Robolectric tests for the first launch, when the bundled resources are unpacked before the game
 * starts. They also check the failures that stop the game: too little free space, a bundle without
 * a version file, and storage not mounted. The launch screens that AppRun records are read back as
 * text such as "[title][message][button]". Saved config files and logged analytics events are also
 * checked. A second launch must skip unpacking.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public final AppRun run = new AppRun(false);

	@Test
	public void firstLaunchUnpacksBundledResourcesAndSecondGoesStraightToTheGame() throws Exception {
		run.launch();
		run.waitFor(run::gameShown);
		// The first recorded screen is the check screen, and the extract progress must reach 100%
		// before the game shows.
		assertTrue(run.screens.toString(), run.screens.get(0).contains("文件校验中"));
		assertTrue(run.screens.toString(), run.screens.toString().contains("[" + run.string("l5_extract") + "][100%]"));
		// The unpacked version is saved to config/version8.txt; later launches find it there and
		// skip unpacking.
		assertEquals("3", run.read("config/version8.txt"));
		// No other activity was started, so the game came up directly with no server picker.
		assertNull(shadowOf(run.activity).getNextStartedActivity());
		String servers = run.read("config/Servers.ini");
		assertTrue(servers, servers.contains("serverIp=127.0.0.1") && servers.contains("UploadPort=7751")
				&& servers.contains("DownloadPort=7752"));
		String events = ShadowLog.getLogsForTag("MobclickAgent").toString();
		// The first launch logs these analytics events under the MobclickAgent tag.
		assertTrue(events, events.contains("ddl_alterio_qd") && events.contains("ddl_alterio_scaz")
				&& events.contains("ddl_alterio_qdyx"));

		run.screens.clear();
		run.launch();
		run.waitFor(run::gameShown);
		// The second launch shows no extract screen because the resources are already unpacked.
		assertFalse(run.screens.toString(), run.screens.toString().contains(run.string("l5_extract")));
	}

	/** A bundled all.zip whose file stands in a folder it has no entry for, with no config/version.txt. */
	public static class FlatBundleActivity extends UpdateTest.BaseBundleActivity {
		@Override
		protected String bundleName() {
			return "all.zip";
		}

		@Override
		protected byte[] bundle() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			// Only a file entry, with no entry for its data/ folder, so the unpacker must create
			// parent folders itself.
			zip.putNextEntry(new ZipEntry("data/flat.bin"));
			zip.close();
			return bytes.toByteArray();
		}
	}

	/** Waits for the box with this text, lets the unpacking thread finish, and checks the game stays off. */
	private void failsWith(String text) throws Exception {
		run.waitForText(text);
		// Unpacking runs on another thread, so the test sleeps and then idles the main looper
		// before checking the end state.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(run.gameShown());
		// isFirst stays true after a failure, so the next launch unpacks again.
		assertTrue(run.activity.getAutoUpdate().isFirst());
	}

	@Test
	public void aBundleThatCannotBeUnpackedShowsWhyAndTheGameDoesNotStart() throws Exception {
		// Registers a data partition with 0 free and available blocks, so the space check fails
		// and its message shows 0 for the %d placeholder.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 0);
		run.launch();
		failsWith(run.string("l5_extract_sd_failed").replace("%d", "0"));

		// With all blocks free the space check passes, and the flat bundle unpacks but then fails
		// for lack of a version file.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
		run.launch(FlatBundleActivity.class);
		failsWith(run.string("l5_allzip_no_versiontxt_failed"));
		// The file was still written before the failure, which proves that its missing parent
		// folder was created.
		assertTrue(new File(run.resDir, "data/flat.bin").exists());
	}

	@Test
	public void storageNotMountedShowsOnlyTheNoSdcardBox() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		run.launch();
		run.waitForText(run.string("l5_no_sdcard"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The only screen is the title, the message and a single button.
		assertEquals("[LoveDance][" + run.string("l5_no_sdcard") + "][确定]", run.screen());
		// The analytics event is checked for absence, so this path must not log it.
		assertFalse(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("shanchu_xuanqu"));
	}
}
