package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public final AppRun run = new AppRun(false);

	@Test
	public void firstLaunchUnpacksBundledResourcesAndSecondGoesStraightToTheGame() throws Exception {
		run.launch();
		run.waitFor(run::gameShown);
		assertTrue(run.screens.toString(), run.screens.get(0).contains("文件校验中"));
		assertTrue(run.screens.toString(), run.screens.toString().contains("[" + run.string("l5_extract") + "][100%]"));
		assertEquals("3", run.read("config/version8.txt"));
		assertNull(shadowOf(run.activity).getNextStartedActivity());
		String servers = run.read("config/Servers.ini");
		assertTrue(servers, servers.contains("serverIp=127.0.0.1") && servers.contains("UploadPort=7751")
				&& servers.contains("DownloadPort=7752"));
		String events = ShadowLog.getLogsForTag("MobclickAgent").toString();
		assertTrue(events, events.contains("ddl_alterio_qd") && events.contains("ddl_alterio_scaz")
				&& events.contains("ddl_alterio_qdyx"));

		run.screens.clear();
		run.launch();
		run.waitFor(run::gameShown);
		assertFalse(run.screens.toString(), run.screens.toString().contains(run.string("l5_extract")));
	}

	@Test
	public void storageNotMountedShowsOnlyTheNoSdcardBox() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		run.launch();
		run.waitForText(run.string("l5_no_sdcard"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[LoveDance][" + run.string("l5_no_sdcard") + "][确定]", run.screen());
		assertFalse(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("shanchu_xuanqu"));
	}
}
