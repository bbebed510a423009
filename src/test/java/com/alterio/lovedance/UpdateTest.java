/*
 * Runs the app's startup update end to end under Robolectric. Each test seeds an installed
 * resource version with run.install, fills run.version and puts files on the local server through
 * serveZip or serve. It then launches, answers the dialog and waits for the game or an exit, and
 * checks config/version8.txt, resDir, the screens shown or the installer intent. JUnit builds a
 * fresh AppRun for every test.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public final AppRun run = new AppRun(false);

	/** Waits for the confirm box, checks the size it asks for, confirms, and waits for the game. */
	private void confirmAndPlay(long size) throws Exception {
		run.launch();
		run.waitForText(run.string("l5_new_res_why").replace("%s", Strings.getUnitFileSize(size)));
		run.click("确定");
		run.waitFor(run::gameShown);
		assertEquals("3", run.read("config/version8.txt"));
	}

	@Test
	public void patchesAreDownloadedCheckedAndUnzippedInTurn() throws Exception {
		run.install(1);
		run.version.put("md5res2", run.serveZip("res/2.zip", 2, 10000));
		run.version.put("md5res3", run.serveZip("res/3.zip", 3, 20000));
		// From version 1 both patches are due, so the quoted size is the sum of the two archives'
		// lengths.
		confirmAndPlay(new File(run.serverDir, "res/2.zip").length() + new File(run.serverDir, "res/3.zip").length());
		String screens = run.screens.toString();
		assertTrue(screens, screens.contains(run.string("l5_updating_res")) && screens.contains(run.string("l5_extract")));
		// One file per patch must exist, which shows that both archives were unzipped and not only
		// the last.
		assertTrue(new File(run.resDir, "data/pad2.bin").exists() && new File(run.resDir, "data/pad3.bin").exists());
	}

	@Test
	public void belowAllresverTheFullArchiveReplacesThePatches() throws Exception {
		run.install(1);
		// Installed 1 is below allresver 2, so only all.zip is fetched and quoted instead of
		// patches 2 and 3.
		run.version.put("allresver", "2");
		run.version.put("md5allres", run.serveZip("res/all.zip", 3, 10000));
		confirmAndPlay(new File(run.serverDir, "res/all.zip").length());
	}

	@Test
	public void aStoppedDownloadResumesFromItsSavedLength() throws Exception {
		run.install(2);
		run.serveZip("res/3.zip", 3, 20000);
		byte[] local = Files.readAllBytes(new File(run.serverDir, "res/3.zip").toPath());
		// a byte the server does not have, before the saved length: only a resumed download keeps it
		local[10] ^= 1;
		// The md5 is of the altered copy, so it passes only when the first 5000 bytes come from
		// the partial file and the rest from the server.
		run.version.put("md5res3", AppRun.md5(local));
		File partial = new File(run.resDir, "config/3.zip");
		partial.getParentFile().mkdirs();
		Files.write(partial.toPath(), Arrays.copyOf(local, 5000));
		// A saved-download record, stored beside the partial file with a _config suffix; its
		// length matches the 5000 bytes written.
		Properties saved = new Properties();
		saved.setProperty("id", "2009");
		saved.setProperty("name", "3");
		saved.setProperty("url", run.url + "res/3.zip");
		saved.setProperty("savePath", partial.getPath());
		saved.setProperty("length", "5000");
		saved.store(new FileOutputStream(partial.getPath() + "_config"), null);
		confirmAndPlay(local.length - 5000);
	}

	@Test
	public void aFileFailingItsMd5IsDeletedAndRetryDownloadsItAgain() throws Exception {
		run.install(2);
		String md5 = run.serveZip("res/3.zip", 3, 10000);
		run.version.put("md5res3", "00000000000000000000000000000000");
		run.launch();
		// Only the start of the message is matched, because the size is not checked here.
		run.waitForText(run.string("l5_new_res_why").substring(0, 5));
		run.click("确定");
		run.waitForText(run.string("l5_down_error"));
		assertFalse(new File(run.resDir, "config/3.zip").exists());
		// The real md5 goes straight into the loaded config for resource 3, so the second attempt
		// passes its check.
		AutoUpdate.config.md5Res[3] = md5;
		run.click(run.string("l5_retry"));
		run.waitFor(run::gameShown);
		assertEquals("3", run.read("config/version8.txt"));
	}

	@Test
	public void noNetworkWhenTheDownloadStartsShowsTheRetryBox() throws Exception {
		run.install(2);
		run.serveZip("res/3.zip", 3, 10000);
		run.launch();
		run.waitForText(run.string("l5_new_res_why").substring(0, 5));
		// The network is dropped after the dialog is up but before confirming, so the failure
		// comes when the download starts.
		ConnectivityManager cm = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		run.click("确定");
		run.waitForText("[" + run.string("l5_network_error") + "][" + run.string("l5_retry") + "]");
	}

	@Test
	public void aNewerApkIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
		run.install(3);
		run.version.put("apkver", "2010");
		run.version.put("md5apk", run.serve("lovedance.apk", new byte[30000]));
		run.guardExit();
		run.launch();
		run.waitForText(run.string("l5_new_res_why").replace("%s", Strings.getUnitFileSize(30000)));
		run.click("确定");
		run.waitFor(() -> run.exited);
		Intent install = shadowOf(run.activity).getNextStartedActivity();
		File apk = new File(run.resDir, "config/lovedance.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(apk.getPath(), run.read("config/apktemp.txt"));
	}

	@Test
	public void anInstalledUpdateIsNotOfferedAgain() throws Exception {
		run.install(3);
		run.version.put("apkver", "2010");
		// The installed package now reports versionCode 2010, equal to apkver, so no APK is
		// offered and the game shows at once.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo installed = pm.getPackageInfo("com.alterio.lovedance", 0);
		installed.versionCode = 2010;
		shadowOf(pm).installPackage(installed);
		run.launch();
		run.waitFor(run::gameShown);
	}

	/** The APK as built with the base archive bundled instead of the full one. */
	public static class BaseBundleActivity extends LoveDanceActivity {
		private AssetManager assets;

		protected String bundleName() {
			return "baseall.zip";
		}

		protected byte[] bundle() throws IOException {
			return Files.readAllBytes(new File("src/main/assets/lovedance/all.zip").toPath());
		}

		@Override
		public AssetManager getAssets() {
			try {
				if (assets == null) {
					File apk = File.createTempFile("base", ".apk");
					apk.deleteOnExit();
					ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
					byte[] data = bundle();
					ZipEntry entry = new ZipEntry("assets/lovedance/" + bundleName());
					CRC32 crc = new CRC32();
					crc.update(data);
					// A STORED entry must carry its size and CRC before putNextEntry, or
					// ZipOutputStream throws a ZipException.
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
					out.putNextEntry(entry);
					out.write(data);
					out.close();
					// The AssetManager constructor and addAssetPath are hidden from the public
					// SDK, so both are reached by reflection.
					assets = AssetManager.class.newInstance();
					AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
				}
				return assets;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void aBaseBundleIsRecordedAndUpdatedWithTheBaseArchives() throws Exception {
		// No base archives are served, so the first launch must treat the bundled base as current.
		run.version.put("baseresurl", run.url + "base/");
		run.version.put("baseresver", "3");
		run.version.put("baseallresver", "3");
		run.launch(BaseBundleActivity.class);
		run.waitFor(run::gameShown);
		assertTrue(run.read("config/appstate.txt").contains("RES_PACKAGE_TYPE=BASE"));

		// Raising baseresver to 5 makes base4 and base5 due from baseresurl; the second launch
		// must fetch both.
		run.version.put("baseresver", "5");
		run.version.put("basemd5res4", run.serveZip("base/base4.zip", 4, 1000));
		run.version.put("basemd5res5", run.serveZip("base/base5.zip", 5, 1000));
		run.launch(BaseBundleActivity.class);
		run.waitForText(run.string("l5_new_res_why").substring(0, 5));
		run.click("确定");
		run.waitFor(run::gameShown);
		assertEquals("5", run.read("config/version8.txt"));
	}
}
