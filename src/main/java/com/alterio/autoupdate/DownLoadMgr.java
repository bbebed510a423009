/*
 * Downloads one file on the calling thread, resuming from the byte count in its Config, then
 * checks the file against the MD5 from XMLConfig. After every chunk it saves the Config and
 * updates the DownloadTask, so a later run can resume. Success deletes the record and calls
 * completedCallBack, while an exception or an MD5 mismatch ends in error(). toStop may be called
 * from any thread, and the loop notices it between chunks.
 */
package com.alterio.autoupdate;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载管理器.下载一个文件,断点续传,并按版本XML中的MD5校验.
 */
public class DownLoadMgr {
	private Handler mHandler;
	private XMLConfig xmlConfig;
	/** 下载进度记录. */
	private Config config;
	private DownloadTask task;
	private volatile boolean stoped;

	public DownLoadMgr(Handler handler, XMLConfig xmlConfig, String id, String name,
			String url, String savePath, DownloadTask task) {
		this(handler, xmlConfig, new Config(id, name, url, savePath), task);
	}

	/**
	 * 从保存的进度记录继续下载.
	 */
	public DownLoadMgr(Handler handler, XMLConfig xmlConfig, Config config, DownloadTask task) {
		this.mHandler = handler;
		this.xmlConfig = xmlConfig;
		this.config = config;
		this.task = task;
	}

	public void toStart() {
		HttpURLConnection conn = null;
		try {
			long offset = config.getLength();
			conn = openConnection(config.getUrl());
			if (offset > 0) {
				// Asks only for the bytes after those already saved; for example, after one full
				// chunk the header is bytes=65536-.
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			// 服务器不支持断点续传时从头下载.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				offset = 0;
			}
			InputStream is = conn.getInputStream();
			RandomAccessFile file = new RandomAccessFile(config.getSavePath(), "rw");
			// Truncating to offset drops any bytes past the last saved count. When the server sent
			// a full response and offset was reset to 0, it drops the whole old file.
			file.setLength(offset);
			file.seek(offset);
			byte[] buf = new byte[64 * 1024];
			int len;
			while (!stoped && (len = is.read(buf)) != -1) {
				file.write(buf, 0, len);
				offset += len;
				config.setLength(offset);
				config.save();
				task.setDownloadedBytes(offset);
				task.update();
			}
			file.close();
			is.close();
			if (stoped) {
				// A stopped download keeps its file and its record for a later resume, and no
				// callback is sent.
				return;
			}

			mHandler.sendEmptyMessage(10000022);
			File saved = new File(config.getSavePath());
			String md5 = getMD5();
			// When no MD5 is known for the file, the check is skipped. The comparison ignores
			// case, since MD5Util returns lowercase hex.
			if (md5 != null && !md5.equalsIgnoreCase(MD5Util.getFileMD5String(saved))) {
				saved.delete();
				config.delete();
				error();
				return;
			}
			config.delete();
			// Only an .apk is stored as ApkTempFile and announced with message 10000013.
			if (saved.getName().endsWith(".apk")) {
				xmlConfig.ApkTempFile = saved.getPath();
				mHandler.sendEmptyMessage(10000013);
			}
			task.completedCallBack();
		} catch (Exception e) {
			Log.e("DownLoadMgr", "DownLoadMgr:" + e);
			error();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public void toStop() {
		stoped = true;
	}

	private void error() {
		task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
				"l5_down_error"));
		task.errorCallBack(10000017);
	}

	/**
	 * 版本XML中这个文件的MD5:apk用md5apk,all/baseall/extall用各自的整包MD5,N和baseN用第N个补丁的MD5.
	 */
	private String getMD5() {
		String name = config.getName();
		if (config.getSavePath().endsWith(".apk")) {
			return xmlConfig.md5Apk;
		} else if (name.equals("all")) {
			return xmlConfig.md5AllRes;
		} else if (name.equals("baseall")) {
			return xmlConfig.md5BaseResAll;
		} else if (name.equals("extall")) {
			return xmlConfig.md5ExtResAll;
		}
		String[] md5s = xmlConfig.md5Res;
		// A name other than all, baseall, extall, N or baseN throws NumberFormatException, and
		// toStart turns that into error().
		if (name.startsWith("base")) {
			md5s = xmlConfig.md5BaseResUpdated;
			name = name.substring(4);
		}
		int index = Integer.parseInt(name);
		return index < md5s.length ? md5s[index] : null;
	}

	private static HttpURLConnection openConnection(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
		conn.setReadTimeout(AutoUpdate.OVARTIME_READ);
		return conn;
	}

	/**
	 * 在后台取得服务器上文件的大小,然后通知处理器(10000037).
	 */
	public static void computeTotalSize(final String url, final Handler handler, final DownloadTask task) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = openConnection(url);
					// getContentLength gives -1 when the server sends no length, and then nothing
					// is reported.
					long size = conn.getContentLength();
					conn.disconnect();
					if (size > 0) {
						task.setTotalBytes(size);
						handler.sendEmptyMessage(10000037);
					}
				} catch (Exception e) {
					Log.e("DownLoadMgr", "computeTotalSize:" + e);
				}
			}
		}).start();
	}

	/**
	 * 已下载的字节数取自保存的进度记录.
	 */
	public static void computeDownloadedSize(Config config, DownloadTask task) {
		task.setDownloadedBytes(config.getLength());
	}
}
