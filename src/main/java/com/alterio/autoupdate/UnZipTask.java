/*
 * start launches a background thread that checks free space and extracts every entry under
 * destDir. Progress is the sum of compressed entry sizes over the zip's length, reported by update
 * as message 10000024. Afterwards the zip is deleted, any resource version AutoUpdate finds is
 * saved, and completedCallBack runs. Any failure sets errorText and sends 10000021.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压任务.把下载的资源包解压到资源目录,再从其中的config/version.txt取得资源版本.
 */
public class UnZipTask extends Task {
	private File zipFile;
	private String destDir;
	private long fileSize;
	private long unzipSize;

	public UnZipTask(int taskId, File zipFile, String destDir) {
		super(taskId);
		this.taskType = 3;
		this.zipFile = zipFile;
		this.destDir = destDir;
	}

	@Override
	public void start() {
		super.start();
		AutoUpdate.eventCount(EventCountEnum.JYKS);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				doing();
			}
		});
		thread.start();
	}

	@Override
	public void doing() {
		try {
			fileSize = zipFile.length();
			// 需要的空间按zip文件大小的2.5倍计算
			long needSize = (long) (2.5 * fileSize);
			// For example, a 40 MiB zip needs 100 MiB free, and the message shows needSize in
			// whole MiB, here 100.
			if (needSize > AutoUpdate.getCurrentAvailableMemorySize()) {
				errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
						"l5_extract_sd_failed"), needSize / (1024 * 1024));
				AutoUpdate.eventCount(EventCountEnum.JYSBKJBZ);
				errorCallBack(10000021);
				return;
			}
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
			byte[] b = new byte[64 * 1024];
			ZipEntry zipEntry;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				File newFile = new File(destDir, zipEntry.getName());
				if (zipEntry.isDirectory()) {
					newFile.mkdirs();
					continue;
				}
				// An entry can arrive before any directory entry for its folder, so the parent
				// folder is created here as well.
				newFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zipInputStream.read(b)) > 0) {
					fos.write(b, 0, len);
				}
				fos.close();
				// Compressed sizes track how far through the zip the stream has got; capping at
				// fileSize keeps the percent at 100 or below.
				unzipSize = Math.min(unzipSize + zipEntry.getCompressedSize(), fileSize);
				update();
			}
			zipInputStream.close();
			zipFile.delete();

			int version = AutoUpdate.getResAllVersion();
			if (version != -1) {
				AutoUpdate.config.curresver = version;
				AutoUpdate.SaveLocalVer();
			}
			// Forces 100% whatever the entry sizes added up to.
			unzipSize = fileSize;
			update();
			AutoUpdate.eventCount(EventCountEnum.JYWC);
			completedCallBack();
		} catch (Exception e) {
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"l5_extract_failed"));
			AutoUpdate.eventCount(EventCountEnum.JYSB);
			errorCallBack(10000021);
		}
	}

	@Override
	public void update() {
		if (fileSize > 0) {
			// For example, 30 MiB of 40 MiB is 75%, and with totalProcess 200 the overall value is
			// 150.
			this.setCurrentProcess((int) ((unzipSize / (double) fileSize) * 100));
			this.setCurrenttotalProcess((int) ((this.getCurrentProcess() / (float) 100) * this.getTotalProcess()));
			mHandler.sendEmptyMessage(10000024);
		}
	}

	@Override
	public void retry() {
		super.retry();
		// The counters are zeroed before start so the bar does not resume at the old percent.
		fileSize = 0;
		unzipSize = 0;
		this.setCurrentProcess(0);
		this.setCurrenttotalProcess(0);
		start();
	}
}
