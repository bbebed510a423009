/*
 * Drives the game's startup update: it checks storage, fetches a version descriptor over HTTP,
 * fills the shared static XMLConfig from it, compares local resource and APK versions with it, and
 * then either queues download and unzip tasks for ResourceLoader or launches the game. Network and
 * file work runs on background threads, which report back by posting numeric codes to mHandler.
 * Each handler branch picks the next step, so the chain Check, Begin, InitVariable, chackCopyRes,
 * Start, resUpdate and the completion branch runs in that order. The static activity, context and
 * config fields are shared by every static helper, so a constructor must run before any of them.
 * Local progress is kept as small text marker files in config/ under the app's external files
 * directory.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.lovedance.LoveDanceActivity;
import com.alterio.lovedance.SelectServerActivity;
import com.alterio.util.CommonUtils;
import com.alterio.util.Strings;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mHandler is an anonymous inner class that holds the outer instance; the annotation silences the
 * lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class AutoUpdate
{
	/**
	 * Set by both constructors; static helpers reach resources, the package manager and
	 * MobclickAgent events through it.
	 */
	public static LoveDanceActivity activity = null;
	/**
	 * Read-buffer size in bytes for the small config files and for file copies.
	 */
	int BUFF_SIZE = 1024;
	/**
	 * Download and unzip tasks queued by resUpdate and handed to ResourceLoader; only
	 * createExtpackageDownloadTask clears it.
	 */
	private Vector<Task> allTask = new Vector<Task>();
	/**
	 * Single shared progress dialog; showWaitDialog closes any earlier one before it creates a new
	 * one.
	 */
	static WelcomeLoadingView dialog;
	ProgressDialog proDialog = null;
	/**
	 * Filled by InitVariable from the version descriptor and read by nearly every method;
	 * InitVariable may replace it outright when it switches to the test URL.
	 */
	public static XMLConfig config;
	private Properties pro;
	public static Config downloadxml;
	static String DATA_PATH = "";
	static String MKDIR = "";
	static String Version_Path = "";
	static String fromVersionDir = "";
	static String[] _iMkDirs;
	/**
	 * True while the extra package downloads; it routes the completion branch to
	 * onExtPackageDownloaded instead of installing or starting the game.
	 */
	static boolean extpackageDownloading = false;

	/**
	 * Only the six-argument constructor sets it; eventCount sends nothing unless
	 * CommonUtils.isNotEmpty accepts it.
	 */
	static String channel;
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs AutoUpdate. Worker threads post codes here so that dialogs and activity
	 * calls run on that thread.
	 */
	public Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			// Posted by checkSDXuanqu before the directory move; shows a blocking progress dialog.
			case 10000031:
				proDialog = ProgressDialog.show(context,"校验文件", "文件校验中，请稍后……");
				break;
			// Posted after the move; dismisses the dialog and continues the startup chain with
			// Begin.
			case 10000032:
				if(proDialog!=null)
					proDialog.dismiss();
				Begin();
				break;

			// The descriptor lists more than one section, so the user picks a server.
			case 10000010:
				selectServer();
				break;
			// Any failure while fetching or parsing the descriptor ends here, in a box that exits
			// the process on confirm.
			case 10000011:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_server_connection_failed")));
				return;
			case 10000012:
				resUpdate();
				break;
			// Runs when a loader run finishes. With apkUnzipable set, the bundled assets were just
			// copied: the version read from config/version.txt becomes the local version, the
			// first-run marker is written, and Start runs again. Because isFirst is now false,
			// Start goes to resUpdate.
			case 10000015:
				if (apkUnzipable){
                    int iver = getResAllVersion();
                    if (iver !=-1 ){
                        config.curresver = iver;
                        SaveLocalVer();
                    }
                    save_isFirst();
                    apkUnzipable=false;
                    Start();
                }else{
                    // Otherwise the local version must now equal the target: baseResVersionUpdated
                    // for a base-resource install, svrresver in all other cases. Any mismatch
                    // stops with an error box.
                    if (config.curresver != (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated
                        : config.svrresver)) {
                        DDLMessageBox(activity.getString(ResourceUtil.getStringId(activity,"l5_version_exception_tip")));
                    } else {
                        // The extra package is done: the saved app state is dropped, Unity is
                        // notified and the dialog closes.
                        if (extpackageDownloading) {
                            extpackageDownloading = false;
                            AppStateSaved.deleteAppStateFile();
                            onExtPackageDownloaded();
                            if (dialog != null) {
                                dialog.colseDialog();
                            }
                        } else if (needInstallApk){
                        	eventCount(EventCountEnum.GXWC);
                            installAPK();
                        }else{
                        	eventCount(EventCountEnum.GXWC);
                            StartMainGame();
                        }
                    }
                }
				break;
			// Network failures also end in a box that exits on confirm.
			case 10000023:
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_network_error")));
				break;
			// Posted once a server IP is known, either by InitVariable directly or by
			// selectServerSuccess.
			case 10000028:
				chackCopyRes();
				break;
			// Posted by InitVariable after it switches to the test descriptor URL; fetches the
			// descriptor again.
			case 10000029:
				InitVariableInThread();
				break;
			// Clears the extra-package flag and closes the progress dialog without any further
			// step.
			case 10000035:
				if(extpackageDownloading)
					extpackageDownloading = false;
				if(dialog!=null){
					dialog.colseDialog();
				}
				break;
			// Attaches the cancel-confirmation listener to the progress dialog again.
			case 10000036:
			    addCancelExtPackageListener();
			    break;
			// Posted by showDownloadExtraPackage. The flag is set before the tasks are queued so
			// that the completion branch can tell this run apart.
			case 10000039:
			    extpackageDownloading = true;
			    createExtpackageDownloadTask();
			    break;
			}
		};
	};

	/**
	 * Entry point. It requires mounted external storage and shows a warning, without stopping,
	 * when less than 200 MB of RAM is free. It then runs checkSDXuanqu on a new thread, where
	 * exceptions are swallowed.
	 */
	public void Check()
	{
		MobclickAgent.onEvent(activity, "qidong");
		eventCount(EventCountEnum.QD);
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_no_sdcard")));
		}
		else
		{
			long totalMemory = getAvailableMemorySize();
			if (totalMemory < 200) {
Toast.makeText(activity, activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_money_short")), Toast.LENGTH_SHORT).show();
			}

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						checkSDXuanqu();
					} catch (Exception e) {
					}
				};
			});
			t.start();
		}
		
	}
	
	/**
	 * Both constructors set the shared statics; the test URL is kept so that InitVariable can
	 * switch to it.
	 */
	public AutoUpdate(LoveDanceActivity activity, int _nAppIconID,
			String verUrl, String testVerUrl, Context context) {
		AutoUpdate.activity = activity;
		config = new XMLConfig();
		config.verurl = verUrl;
		config.testverurl = testVerUrl;
		AutoUpdate.context = context;
	}
	
	/**
	 * Like the five-argument constructor, and also stores the channel that eventCount uses.
	 */
	public AutoUpdate(LoveDanceActivity activity, int _nAppIconID,
			String verUrl, String testVerUrl, Context context,String _channel) {
		channel = _channel;
		AutoUpdate.activity = activity;
		config = new XMLConfig();
		config.verurl = verUrl;
		config.testverurl = testVerUrl;
		AutoUpdate.context = context;
	}
	
	/**
	 * Application context used by getSDPath; it stays null until a constructor runs.
	 */
	private static Context context;
	
	/**
	 * ReadVersionUrl may replace verurl with the content of config/urlxml.txt. The fetch starts
	 * only if that read did not throw and a non-empty URL remains.
	 */
	private void Begin() {
		Log.d("AutoUpdate", "AutoUpdate:Begin");

		boolean bsuccess = ReadVersionUrl();
		if (bsuccess && config.verurl.equals("") == false) {
			InitVariableInThread();
		} else {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_connection_timeout")));
		}
	}

	/**
	 * Unpacks the bundled all.zip or baseall.zip from assets on the first run; on later runs, or
	 * when the assets lack those archives, it goes straight to resUpdate.
	 */
	private void Start() {
		boolean isAllExists = isAllExists(activity);
		if(isAllExists && isFirst()){
			copyAssetsResToSdCard();
		}else{
			resUpdate();
		}
	}

	/**
	 * Builds the update task list. It reads the local version from version8.txt, clears leftover
	 * APK files, and adds resource tasks when curresver is below the target. A full archive gets
	 * one download and unzip pair; otherwise each missing version gets a pair. Example: curresver
	 * 4, svrresver 7 and allresver 3 give 5.zip, 6.zip and 7.zip as task pairs 0/1, 2/3 and 4/5.
	 */
	public void resUpdate() {
		boolean needUpdate = false;
		if (ReadLocalVer()) {
			if (config.IsConfigValid()) {
				DeleteTempApkFile();

				// Base-resource installs track baseResVersionUpdated instead of svrresver.
				int resversion = AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated : config.svrresver;
				int nTaskId = 0;
				if (config.curresver < resversion) {
					needUpdate = true;
					String _strResUrl = getResUrl(config.curresver);

					// getResUrl returns a full archive while curresver is below the all-version
					// threshold; that archive stands alone, so one pair is queued.
					if (_strResUrl.endsWith("all.zip") || _strResUrl.endsWith("baseall.zip"))
						createDownLoadTask(nTaskId, _strResUrl);
					else {
						int nVer = getResVersionSub();
						for (int j = 0; j < nVer; j++) {
							_strResUrl = getResUrl(config.curresver + j);
							createDownLoadTask(nTaskId, _strResUrl);
							nTaskId += 2;
						}
					}
				}

				if (getCurrentVersion() < config.svrapkver) {
					needUpdate = true;
					Log.d("AutoUpdate", "AutoUpdate:222 " + getAppUrl());
					// The APK task's id is nTaskId + 1: it is 1 when no per-version pairs were
					// added and 7 after three of them.
					Task task = new DownloadTask(nTaskId + 1, getAppUrl());
					task.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_updating_main"));
					allTask.add(task);
				}
			} else {
				DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_boot_configuration_errors")));
				return;
			}
		} else {
			DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_local_res_error")));
			return;
		}

		// With nothing to fetch, the game starts at once; otherwise ResourceLoader runs the tasks
		// and reports back through mHandler.
		if (needUpdate) {
			AutoUpdate.showWaitDialog("");
			ResourceLoader loader = ResourceLoader.getInstance();
			loader.init(allTask, mHandler);
			loader.start();
		} else {
			StartMainGame();
		}
	}

	/**
	 * Adds a download task and an unzip task with the next id. needTaskId ties the unzip to the
	 * download, so it works on the file at DownloadTask.getSavePath and extracts into dirbase
	 * under getSDPath. Incrementing the parameter changes only the local copy; callers advance
	 * their own id by two.
	 */
	void createDownLoadTask(int nTaskId, String _strResUrl) {
		Task task = new DownloadTask(nTaskId, _strResUrl);
		task.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_updating_res"));
		allTask.add(task);
		String zipPath = DownloadTask.getSavePath(_strResUrl);
		File file = new File(zipPath);

		nTaskId++;
		task = new UnZipTask(nTaskId, file, getSDPath() + config.dirbase);
		task.needTaskId = nTaskId - 1;
		task.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_extract"));
		allTask.add(task);
	}

	/**
	 * Starts a separate loader run for the extra package. The list is cleared so that leftover
	 * update tasks are not run again, and one pair with ids 0 and 1 is queued. Confirmation is
	 * turned off, and cancelling the dialog asks the user before stopping.
	 */
	private void createExtpackageDownloadTask(){
	    allTask.clear();
        AutoUpdate.showWaitDialog("");
        
        createDownLoadTask(0, config.extResUrl + "extall.zip");
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.init(allTask, mHandler);
        loader.setNeedConfirm(false);
        loader.start();
        addCancelExtPackageListener();
        
        dialog.showProcess();
	}
	
	/**
	 * Cancelling the progress dialog opens a confirmation box instead of closing quietly.
	 */
	private void addCancelExtPackageListener() {
        AutoUpdate.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                cancelExtPackageMessageBox();
            }
        });
	}

    /**
     * Number of per-version archives to fetch; for example, target 7 and local version 4 give 3.
     */
    private int getResVersionSub() {
        return AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated - config.curresver:
            config.svrresver - config.curresver;
    }

    private String getResUrl(int curresver) {
        return AppStateSaved.isWithBaseRes() ? getBaseResUrl(curresver):getAllResUrl(curresver);
    }

    /**
     * The threshold is tested against config.curresver rather than the parameter, so all calls in
     * one resUpdate run agree. Above it, the name is the parameter plus one: 5 gives 6.zip.
     */
    private String getAllResUrl(int curresver) {
        String _strResUrl;
        if (config.curresver < config.allresver)
            _strResUrl = config.GetResUrl() + "all.zip";
        else
            _strResUrl = config.GetResUrl() + Integer.toString(curresver + 1)
                            + ".zip";
        return _strResUrl;
    }

    /**
     * Same scheme for base resources: baseall.zip below baseResVersionAll, otherwise base followed
     * by the next number, so 4 gives base5.zip.
     */
    private String getBaseResUrl(int curresver) {
        String _strResUrl;
        if (config.curresver < config.baseResVersionAll)
            _strResUrl = config.baseResUrl + "baseall.zip";
        else
            _strResUrl = config.baseResUrl + "base"
                            + Integer.toString(curresver + 1)
                            + ".zip";
        return _strResUrl;
    }
	
    private String getAppUrl() {
        return config.apkurl;
    }

	/**
	 * Runs on the worker thread started by Check. The 10000031 and 10000032 posts bracket the move
	 * with a progress dialog, and the second post is what leads on to Begin.
	 */
	private void checkSDXuanqu()
	{
		mHandler.sendEmptyMessage(10000031);
		MobclickAgent.onEvent(activity, "kaishi_shanchu_xuanqu");
		
        removeOldPlayerXuanQuForAndroidData();
		MobclickAgent.onEvent(activity, "shanchu_xuanqu_jieshu");	
		mHandler.sendEmptyMessage(10000032);
	}

	/**
	 * The fetch has to leave the handler thread because Android forbids network I/O on the main
	 * thread; any uncaught exception is reported as 10000011.
	 */
	private void InitVariableInThread() {
		try 
		{
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						InitVariable();
					} catch (Exception e) {
						mHandler.sendEmptyMessage(10000011);
					}
				};
			});
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads the descriptor to a temp file, parses it with ParseXML into Properties, and copies
	 * each key into config. Required numeric keys go through Integer.parseInt, so a missing or
	 * non-numeric one throws and ends in the 10000011 error branch. On success it finishes by
	 * posting 10000029, 10000028 or 10000010.
	 */
	private void InitVariable() {
		String strURLVersion = config.verurl;
		// Prefix and suffix for the temp file: a URL ending in /version.xml gives version and xml.
		String fileNa = strURLVersion.substring(
				strURLVersion.lastIndexOf("/") + 1,
				strURLVersion.lastIndexOf("."));
		String fileEx = strURLVersion.substring(
				strURLVersion.lastIndexOf(".") + 1, strURLVersion.length());

		File myTempFile;
		HttpURLConnection conn;
		InputStream is = null;
		if (URLUtil.isNetworkUrl(strURLVersion) == false) {
			mHandler.sendEmptyMessage(10000011);
			return;
		}

		try {
			URL myURL = new URL(strURLVersion);
			conn = (HttpURLConnection) myURL.openConnection();
            // identity asks the server not to compress the body.
            conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setUseCaches(false);
			// Both timeouts are in milliseconds: 100 s to connect and 300 s per read.
			conn.setConnectTimeout(OVARTIME_CONNECT);
			conn.setReadTimeout(OVARTIME_READ);

			conn.connect();
			is = conn.getInputStream();
			if (is != null) {
				myTempFile = File.createTempFile(fileNa, "." + fileEx);
				FileOutputStream fos = new FileOutputStream(myTempFile);
				byte buf[] = new byte[128];
				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
				try {
					fos.close();
					is.close();
				} catch (Exception ex) {
				}

				ParseXML parser = new ParseXML();
				try {
					parser.parse(myTempFile);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(10000011);
					return;
				}
				pro = parser.getProps();
				config.allresver = Integer.parseInt(pro.getProperty("allresver"));
				Downloader._CURDOWNLOAD = Integer.parseInt(pro.getProperty("resver"));
				config.nIsServerMaintain = Integer.parseInt((pro.getProperty("ismaintain")));
				config.strServerMaintain = (pro.getProperty("strmaintain"));
				config.nIsServerOpen = Integer.parseInt((pro.getProperty("isopen")));
				config.strServerOpen = (pro.getProperty("stropen"));
				config.svrapkver = Integer.parseInt(pro.getProperty("apkver"));
				config.svrresver = Integer.parseInt(pro.getProperty("resver"));
				config.apkurl = pro.getProperty("apkurl");
				config.resurl = pro.getProperty("resurl");
				config.dirbase = pro.getProperty("dirbase");
				config.md5Apk = pro.getProperty("md5apk");
				config.md5AllRes = pro.getProperty("md5allres");
				// One checksum per resource version, indexed 0 through svrresver.
				config.md5Res = new String[config.svrresver + 1];
				for (int index = 0; index <= config.svrresver; ++index) {
					config.md5Res[index] = pro.getProperty("md5res"
							+ Integer.toString(index));
				}

				// Created only after dirbase has been read, because it takes dirbase as an
				// argument.
				AppStateSaved.newInstance(getSDPath(), config.dirbase);
				int i;
				config.serverip = pro.getProperty("serverip");

				
				config.section = Integer.parseInt((pro.getProperty("section")));
				// A section count of zero or below is treated as one section.
				if(config.section<=0) config.section = 1;
				// The section arrays are 1-based, and slot 0 stays null.
				config.sectionName = new String[config.section + 1];
				for (i = 1; i <= config.section; ++i) {
					config.sectionName[i] = pro.getProperty("sectionname"
							+ Integer.toString(i));
				}

				config.sectionIp = new String[config.section + 1];
				for (i = 1; i <= config.section; ++i) {
					config.sectionIp[i] = pro.getProperty("sectionip"
							+ Integer.toString(i));
				}
				
				config.apkUrlBase = pro.getProperty("apkurlbase");
				config.md5ApkBase = pro.getProperty("md5apkbase");
				
				// Optional keys, present only when the descriptor offers extra or base resource
				// packages.
				if(pro.containsKey("extresurl")) {
				    config.extResUrl = pro.getProperty("extresurl");
				    config.md5ExtResAll = pro.getProperty("extmd5");
				}
				if(pro.containsKey("baseresurl")){
				    config.baseResUrl = pro.getProperty("baseresurl");
				    config.md5BaseResAll = pro.getProperty("basemd5allres");
				    config.baseResVersionUpdated = Integer.valueOf(pro.getProperty("baseresver").trim());
				    config.baseResVersionAll = Integer.valueOf(pro.getProperty("baseallresver").trim());
				    config.md5BaseResUpdated = new String[config.baseResVersionUpdated+1];
				}
				for(i=0; i<=config.baseResVersionUpdated; i++){
				    config.md5BaseResUpdated[i] = pro.getProperty("basemd5res"+ i);
				}
				
				
				config.iver = Integer.parseInt((pro.getProperty("iver")));
				config.UploadIp = pro.getProperty("uploadip");
				config.UploadPort = pro.getProperty("uploadport");
				config.DownloadIp = pro.getProperty("downloadip");
				config.DownloadPort = pro.getProperty("downloadport");
				if(pro.containsKey("picurl"))
				{
					config.picurl = pro.getProperty("picurl");				
					if(pro.containsKey("picsize")){
						config.picsize = Integer.parseInt(pro.getProperty("picsize"));
					}
					else{
						config.picsize = 0;
					}
					// Holds checksums 1 through picsize; without picsize the array has only the
					// unused slot 0.
					config.md5Pic = new String[config.picsize + 1];
					for (i = 1; i <= config.picsize; ++i) {
						config.md5Pic[i] = pro.getProperty("md5pic"+ Integer.toString(i));
					}
				}
				if (pro.containsKey("loginurl")) {
					config.loginUrl = pro.getProperty("loginurl");
				}
				if (pro.containsKey("billurl")) {
					config.billUrl = pro.getProperty("billurl");
				}

				int nCurApkVer = getCurrentVersion();
				// When the installed APK is at least iver versions ahead of the server's, the test
				// descriptor is used instead: installed 12, server 10 and iver 2 give 2 >= 2.
				// config is rebuilt with only verurl set, and the fetch repeats through 10000029.
				if (nCurApkVer - config.svrapkver >= config.iver) {
					String testverurl = config.testverurl;
					config = new XMLConfig();
					config.verurl = testverurl;
					myTempFile.delete();
					mHandler.sendEmptyMessage(10000029);
					return;
				}
				
				if (pro.containsKey("feedbackurl"))
				{
					config.feedbackUrl = pro.getProperty("feedbackurl");
				}

				Log.d("Unity", "version=" + config.verurl);

				// Runs once per install, until config/clean.txt exists.
				if(isClean()){
					cleanBadFiles();
				}
				
				// Sends the SCAZ event only once, which is recorded with the scaz preference.
				if(CommonUtils.isEmpty(com.alterio.util.PreferencesUtil.get("scaz"))){
                    eventCount(EventCountEnum.SCAZ);
                    com.alterio.util.PreferencesUtil.save("scaz", "YES");
                }
				
				myTempFile.delete();
				// With a single section its IP is taken directly and the chain continues;
				// otherwise the server list is shown.
				if (config.section <= 1) {
					config.serverip = config.sectionIp[1];
					mHandler.sendEmptyMessage(10000028);
				} else {
					mHandler.sendEmptyMessage(10000010);
				}
			} else {
				mHandler.sendEmptyMessage(10000011);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(10000011);
		}
	}

	/**
	 * Raw value from the last parsed descriptor, or null before any parse.
	 */
	public String getProperties(String key)
	{
		return pro!=null?(String)pro.get(key):null;
	}
	
	/**
	 * Set by copyAssetsResToSdCard and cleared by the completion branch once the bundled version
	 * is recorded.
	 */
	private boolean apkUnzipable;

	/**
	 * If config/urlxml.txt exists, its content with all whitespace removed becomes verurl. Returns
	 * true even when the file is absent, and false only on an IOException.
	 */
	private boolean ReadVersionUrl() {
		boolean bsuccess = false;
		try {
			Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl");
			File file = new File(getSDPath() + config.dirbase
					+ "config/urlxml.txt");
			if (file.exists()) {
				FileInputStream istream = new FileInputStream(file);
				if (istream != null) {
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true) {
						int len = istream.read(buffer);
						if (len == -1) {
							break;
						}
						ostream.write(buffer, 0, len);
					}
					String strTemp = new String(ostream.toByteArray());
					config.verurl = ReplaceBlank(strTemp);
					Log.d("AutoUpdate", "AutoUpdate:"
							+ config.verurl);
					istream.close();
					ostream.close();
				}
			} else {
				Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl" + getSDPath() + config.dirbase
						+ "config/urlxml.txt");
			}
			bsuccess = true;
		} catch (IOException e) {
			return bsuccess;
		}
		return bsuccess;
	}

	/**
	 * Writes Servers.ini with Server, Upload and Download sections taken from config; the server
	 * port is written as a fixed literal. StartMainGame calls it just before launch.
	 */
	private boolean SaveLocalServerIni() {
		boolean bSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/Servers.ini"));
			if (fos != null) {
				fos.write("[Server]".getBytes());
				String newline = System.getProperty("line.separator");

				fos.write(newline.getBytes());
				fos.write(("serverIp=" + config.serverip).getBytes());
				fos.write(newline.getBytes());
				fos.write(("serverport=7750").getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				fos.write("[Upload]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("UploadIp=" + config.UploadIp).getBytes());
				fos.write(newline.getBytes());
				fos.write(("UploadPort=" + config.UploadPort).getBytes());
				fos.write(newline.getBytes());
				fos.write(newline.getBytes());
				fos.write("[Download]".getBytes());
				fos.write(newline.getBytes());
				fos.write(("DownloadIp=" + config.DownloadIp).getBytes());
				fos.write(newline.getBytes());
				fos.write(("DownloadPort=" + config.DownloadPort).getBytes());
				fos.close();
			}
			bSuccess = true;
		} catch (IOException e) {
			return bSuccess;
		}
		return bSuccess;
	}

	/**
	 * Stores curresver as decimal text in config/version8.txt, which ReadLocalVer reads back.
	 */
	public static boolean SaveLocalVer() {
		boolean bSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/version8.txt"));
			if (fos != null) {
				Log.d("AutoUpdate",
						"SaveLocalVer:" + Integer.toString(config.curresver).getBytes());
				fos.write(Integer.toString(config.curresver).getBytes());
				fos.close();
			}
			bSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
			bSuccess = false;
		}
		return bSuccess;
	}

	/**
	 * An empty file reads as version 0. A missing file sets 0 and creates the file through
	 * SaveLocalVer, whose result becomes the return value.
	 */
	private boolean ReadLocalVer() {
		boolean bSuccess = false;
		try {
			File file = new File(getSDPath() + config.dirbase
					+ "config/version8.txt");
			if (file.exists()) {
				FileInputStream istream = new FileInputStream(file);
				if (istream != null) {
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true) {
						int len = istream.read(buffer);
						if (len == -1) {
							break;
						}
						ostream.write(buffer, 0, len);
					}
					String nVersion = new String(ostream.toByteArray());
					nVersion = ReplaceBlank(nVersion);
					Log.d("ReadLocalVer", "ReadLocalVer:" + nVersion);
					if (nVersion==null || "".equals(nVersion)) {
						config.curresver = 0;
					} else {
						config.curresver = Integer.parseInt(nVersion);

					}
					istream.close();
					ostream.close();
				}
				bSuccess = true;
			} else {
				config.curresver = 0;
				bSuccess = SaveLocalVer();
			}
		} catch (IOException e) {
			return bSuccess;
		}
		return bSuccess;
	}

	/**
	 * versionCode of the installed package, or 0 when the package lookup fails.
	 */
	private int getCurrentVersion() {
		int versionCode = 0;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Modal box with a single button; confirming exits the process, so every path that calls it
	 * ends there.
	 */
	private void DDLMessageBox(String strMessage) {
		final AlertDialog ab = new AlertDialog(activity);
		ab.initDialog();
		ab.setMessage(strMessage);
		ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_app_name")));

		Button yes = ab.getButtonYes();
		yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "l5_confirm")));
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ab.myDialogCancel();
				System.exit(0);
			}
		});
		ab.getButtonNo().setVisibility(View.GONE);
		ab.myDialogShow();
	}
	
	/**
	 * Confirming shows a cancelling notice, detaches the cancel listener so that a repeated cancel
	 * cannot open another box, and stops the loader. Declining only closes this box.
	 */
	private void cancelExtPackageMessageBox(){
	    final AlertDialog ab = new AlertDialog(activity);
        ab.initDialog();
        ab.setMessage(activity.getString(ResourceUtil.getStringId(activity, "l5_cancel_extpackage_tip")));
        if (ab != null && ab.isShowing() == false) {
            Button yes = ab.getButtonYes();
            yes.setText(activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_confirm")));
            yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    AutoUpdate.dialog.showLoading(activity.getString(
                        ResourceUtil.getStringId(activity, "l5_canceling_extpackage")));
                    ab.colseDialog();

                    AutoUpdate.dialog.setOnCancelListener(null);
                    ResourceLoader.getInstance().stop();
                }
            });
            Button no = ab.getButtonNo();
            no.setText(activity.getResources().getString(ResourceUtil.getStringId(activity,
                                                                     "l5_cancel")));
            no.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ab.colseDialog();
                }
            });
            ab.myDialogShow();
        }
	}

	/**
	 * Replaces the shared dialog, closing any earlier one first.
	 */
	public static void showWaitDialog(String strMessage) {
		if (dialog != null) {
			dialog.colseDialog();
		}
		dialog = new WelcomeLoadingView(activity);
		dialog.initDialog();
		dialog.myDialogShow();
	}

	/**
	 * config/apktemp.txt holds the path of an APK handed to the installer earlier. That APK is
	 * kept only if an APK update is still due and its MD5 matches md5Apk. Otherwise the APK is
	 * deleted when its path has at least five characters, and so are the record file and the
	 * path's _config resume file.
	 */
	private void DeleteTempApkFile() {
		try {
			String strApkTempFile = getSDPath() + config.dirbase
					+ "config/apktemp.txt";
			File file = new File(strApkTempFile);
			String strApkTempFileName = null;
			if (file.exists()) {
				FileInputStream istream = new FileInputStream(file);
				if (istream != null) {
					byte[] buffer = new byte[BUFF_SIZE];
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					while (true) {
						int len = istream.read(buffer);
						if (len == -1) {
							break;
						}
						ostream.write(buffer, 0, len);
					}
					istream.close();
					ostream.close();
					strApkTempFileName = new String(ostream.toByteArray());
					strApkTempFileName = ReplaceBlank(strApkTempFileName);

					File apkFile = new File(strApkTempFileName);
					if(getCurrentVersion() < config.svrapkver
							&& apkFile.exists() 
							&& config.md5Apk.equalsIgnoreCase(MD5Util.getFileMD5String(apkFile))){
						return ;
					}
					
					if (strApkTempFileName.length()>=5) {
						delFile(strApkTempFileName);
					}
				}
				delFile(strApkTempFile);
				
				File configFile = new File(strApkTempFileName + "_config");
				if (configFile != null && configFile.exists()) {
					if (configFile.exists()) {
						configFile.delete();
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Records the APK path so that DeleteTempApkFile can find it on the next start.
	 */
	private static void SaveTempApkFile(String strTempApkFile) {
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/apktemp.txt"));
			if (fos != null) {
				fos.write(strTempApkFile.getBytes());
				fos.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the first line of config/version.txt as the bundled resource version, or returns -1 if
	 * the file is missing or the line is blank. The file is deleted after reading, so a second
	 * call returns -1.
	 */
	public static int getResAllVersion() {
		String path = getSDPath() + config.dirbase + "config/version.txt";
		int version = -1;
		File file = new File(path);
		if (file.exists()) {
		    FileInputStream is = null;
		    DataInputStream dis = null;
            try{
                is = new FileInputStream(file);
                dis = new DataInputStream(is);
                String line = dis.readLine();
                if (line != null && line.trim().equals("") == false)
                    version = Integer.valueOf(line);
            }catch (IOException e) {}
            finally{
                try {
                    if (dis != null)
                        dis.close();
                    if (is!=null)
                        is.close();
                } catch (IOException e) {}
            }
            file.delete();
		}
		return version;
	}

	/**
	 * A maintenance flag of 1 shows the maintenance text, which exits on confirm; any other value
	 * continues with Start.
	 */
	public void chackCopyRes() {
		if (config.nIsServerMaintain == 1)
		{
			DDLMessageBox(config.strServerMaintain);
		} else {
			Start();
		}
	}

	/**
	 * Closes the dialog, resets AppStateSaved and writes Servers.ini, then starts the game only
	 * when the open flag is 1; otherwise it shows stropen, which exits on confirm.
	 */
	private void StartMainGame() {
		if (dialog != null) {
			dialog.myDialogCancel();
			dialog.colseDialog();
		}
		AppStateSaved.reset();
		SaveLocalServerIni();
		if (config.nIsServerOpen == 1) {
			MobclickAgent.onEvent(activity, "unity");
			eventCount(EventCountEnum.QDYX);
			activity.StartGame();
		} else {
			DDLMessageBox(config.strServerOpen);
		}
	}

	/**
	 * Returns null for an empty path or any load failure.
	 */
	private static Config GetDownLoadXmlConfig(String configPath) {
		Config _downloadxml=null;
		if (configPath != null && configPath.equals("") == false) {
			try {
				_downloadxml = ConfigFactory.loadConfig(configPath);
			} catch (Exception e) {
			}
		}
		return _downloadxml;
	}

	/**
	 * Decides whether a download can resume from its _config record; a path ending in /7.zip loads
	 * config/7.zip_config. It resumes only if the record's name matches the file name, an APK
	 * record's id equals svrapkver, and the recorded length is positive. A record that fails any
	 * of these checks is deleted.
	 */
	public static boolean IsContinueDownLoad(String strPath) {
		String fileNa = strPath.substring(strPath.lastIndexOf("/") + 1,
				strPath.lastIndexOf("."));
		String fileEx = strPath.substring(strPath.lastIndexOf(".") + 1,
				strPath.length());
		downloadxml = GetDownLoadXmlConfig(getSDPath() + config.dirbase
				+ "config/" + fileNa + "." + fileEx + "_config");

		boolean bContinue = false;
		if (downloadxml != null && downloadxml.getName().equals(fileNa)) {
			if (fileEx.equals("apk")) {
				if (config.svrapkver != Integer
						.parseInt(downloadxml.getId()))
				{
					downloadxml.delete();
					return false;
				}
			}
			if (downloadxml.getLength() <= 0) {
				downloadxml.delete();
			} else {
				bContinue = true;
			}
		}
		return bContinue;
	}

	/**
	 * Opens the system package installer for the file, then finishes the activity and exits the
	 * process.
	 */
	private static void InstallAPK(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		activity.startActivity(intent);

		activity.finish();
		System.exit(0);
	}

	private void delFile(String strFileName) {
		File myFile = new File(strFileName);
		if (myFile.exists()) {
			myFile.delete();
		}
	}
	static boolean needInstallApk;
	/**
	 * Acts only when config.ApkTempFile exists. The path is saved first because the process exits
	 * inside InstallAPK.
	 */
	static void installAPK()
	{
		File myFile = new File(config.ApkTempFile);
		if (myFile.exists()) {
			SaveTempApkFile(config.ApkTempFile);
			InstallAPK(myFile);
		}
	}

	/**
	 * App-specific external files directory, or an empty string when storage is not mounted, in
	 * which case the built paths become relative.
	 */
	public static String getSDPath() {
		String path = "";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File dir = context.getExternalFilesDir(null);  
			path = dir.getAbsolutePath();
		}
		return path;
	}

	/**
	 * Builds a File under baseDir from a slash-separated name and creates the parent directories.
	 * Each segment is re-decoded by reading its ISO-8859-1 bytes as GB2312. config/version8.txt
	 * gives baseDir/config/version8.txt with baseDir/config created. A name without a slash skips
	 * the directory step.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];

				try {
					substr = new String(substr.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ret = new File(ret, substr);

			}
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			try {
				substr = new String(substr.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ret = new File(ret, substr);
			return ret;
		} else if (dirs.length == 1) {
			ret = new File(ret, absFileName);
			return ret;
		}
		return ret;
	}

	/**
	 * Removes every whitespace character, so 12 followed by CR and LF becomes 12; null gives an
	 * empty string.
	 */
	public static String ReplaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * Free RAM in whole megabytes: 536870912 bytes give 512.
	 */
	private long getAvailableMemorySize() {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(minfo);
		return minfo.availMem / (1024 * 1024);
	}
	/**
	 * Free bytes on shared external storage, or 0 when it is not mounted; the result is block
	 * count times block size.
	 */
	public static long getAvailableExternalMemorySize() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		}else{
			return 0;
		}
	}
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;         
	}
	/**
	 * Uses the external storage figure when the app is installed there and the internal one
	 * otherwise; returns 0 if the package lookup fails.
	 */
	public static long getCurrentAvailableMemorySize() {
		long size=0;
		PackageManager pm = activity.getPackageManager() ;
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(activity.getPackageName(), 0) ;

			if ((appinfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				size	 = getAvailableExternalMemorySize();
			} else {
				size	 =getAvailableInternalMemorySize();
			}			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return size;
	 }

	/**
	 * Joins all lines of an asset without separators, and returns null on any error.
	 */
	public String readAssetTxt(Context context, String fileName) 
	{   
	    try 
	    {   
	        InputStreamReader inputReader = new InputStreamReader( context.getResources().getAssets().open(fileName));
	        BufferedReader bufReader = new BufferedReader(inputReader);   
	        LineNumberReader reader = new LineNumberReader(bufReader);   
	        String line = reader.readLine();
	        String Result="";
	        while(line != null)
	        {   
	            Result += line;
	            line = reader.readLine();
	        }
	        reader.close();
	        bufReader.close();
	        return Result;
	    } 
	    catch(Exception e)
	    {   
	        e.printStackTrace();   
	    }
	    return null;
	}   
	
	/**
	 * Queues a single AssetsResToSdCardTask with id 3 on its own list. apkUnzipable is set after
	 * start, but this code runs on the handler thread, so the completion message cannot be handled
	 * before the flag is set.
	 */
	public void copyAssetsResToSdCard(){
		Vector<Task> localTasks = new Vector<Task>();
		Task copyAssetsTask = new AssetsResToSdCardTask(3);
        copyAssetsTask.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity,"l5_extract"));
        
        AutoUpdate.showWaitDialog("");
        ResourceLoader loader = ResourceLoader.getInstance();
        localTasks.add(copyAssetsTask);
        loader.init(localTasks, mHandler);
        loader.start();
        dialog.showProcess();
        
        apkUnzipable = true;
	}

	/**
	 * It is the first run while the marker file under config/ is absent; save_isFirst creates that
	 * file.
	 */
	public boolean isFirst(){
		File file = new File(getSDPath() + config.dirbase + "config/isFirst1413361764473.txt");
		return !file.exists();
	}
	
	static boolean save_isFirst(){
		boolean bSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/isFirst1413361764473.txt"));
			if (fos != null) {
				fos.write("true".getBytes());
				fos.close();
			}
			bSuccess = true;
		} catch (IOException e) {
		}
		return bSuccess;
	}
	
	/**
	 * True when the assets folder XMLConfig.DIR2 contains all.zip or baseall.zip; false when it is
	 * empty or cannot be listed.
	 */
	public boolean isAllExists(Context context){
		AssetManager amger = context.getAssets();
		String fileNames[];
		try {
			fileNames = amger.list(XMLConfig.DIR2);
			if (fileNames == null || fileNames.length == 0)
				return false;
			for (int i = 0; i < fileNames.length; i++){
				String fileName = fileNames[i];
				if ("all.zip".equals(fileName) || "baseall.zip".equals(fileName))
					return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}
	
	/**
	 * True until config/clean.txt exists.
	 */
	public boolean isClean(){
		boolean r = true;
		try {
			File file = new File(getSDPath() + config.dirbase + "config/clean.txt");
			if (file.exists())
				r = false;
		} catch (Exception e) {
			return r;
		}
		return r;
	}
	
	/**
	 * Passes three file-name patterns under config/ to DeleteFile.deleteFileWithSign, then writes
	 * clean.txt so that this runs only once.
	 */
	private boolean cleanBadFiles(){
        DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase
                                        + "config/*.zip");
        DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase
                                        + "config/*.zip_");
        DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase
                                        + "config/*.zip_config");
        
        return save_isClean();
    }
	
	private boolean save_isClean(){
		boolean bSuccess = false;
		try {
			FileOutputStream fos = new FileOutputStream(getRealFileName(
					getSDPath() + config.dirbase, "config/clean.txt"));
			if (fos != null) {
				fos.write("true".getBytes());
				fos.close();
			}
			bSuccess = true;
		} catch (IOException e) {
		}
		return bSuccess;
	}
	
	/**
	 * Opens SelectServerActivity with the 1-based section arrays; the user's choice comes back
	 * through selectServerSuccess.
	 */
	private void selectServer(){
		Intent _intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("section", config.section);
		b.putStringArray("sectionIp", config.sectionIp);
		b.putStringArray("sectionName", config.sectionName);
		_intent.putExtras(b);
		_intent.setClass(activity, SelectServerActivity.class);
		activity.startActivityForResult(_intent, 0);
	}
	
	/**
	 * Stores the chosen IP and continues the chain on the handler; serverName is not stored.
	 */
	public void selectServerSuccess(String serverIp,String serverName){
		config.serverip = serverIp;
		mHandler.sendEmptyMessage(10000028);
	}
	
	static final int OVARTIME_CONNECT = 100000;
	static final int OVARTIME_READ	= 300000;

	
    /**
     * Deletes a file or a whole directory tree recursively, removing children before their
     * directory.
     */
    static void removeOldPlayerXuanQu(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] childfile = file.listFiles();
            if (childfile == null || childfile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childfile) {
                removeOldPlayerXuanQu(f);
            }
            file.delete();
        }
    }
    
    /**
     * If XMLConfig.DIR1 exists at the external storage root but not yet under the app directory,
     * it is moved there with a shell mv. When the target already exists, nothing is moved.
     */
    private void removeOldPlayerXuanQuForAndroidData(){
        String fromPath = getSDPathSD() + File.separator +XMLConfig.DIR1 + File.separator;
        String toPath = getSDPath() + File.separator + XMLConfig.DIR1 + File.separator;
        File fs = new File(fromPath);
        if(!fs.exists()){
            return;
        }
        File f = new File(toPath);
        String command = "";
        if(!f.exists()){
            command=("mv "+ fromPath + " " + toPath);
        }
        execCommand(command);
    }
    
    /**
     * Copies a directory tree recursively. toFile must end with a separator because child names
     * are appended to it directly. Returns -1 when the source is missing, otherwise 0 whatever the
     * single-file copies return.
     */
    public int copy(String fromFile, String toFile) { 
        File[] currentFiles; 
        File root = new File(fromFile); 
        if(!root.exists()) { 
            return -1; 
        } 
        currentFiles = root.listFiles(); 


        File targetDir = new File(toFile); 
        if(!targetDir.exists()) { 
            targetDir.mkdirs(); 
        } 
        for(int i=0;i<currentFiles.length;i++) 
        { 
            if(currentFiles[i].isDirectory())
            { 
                copy(currentFiles[i].getPath() + "/", toFile 
                        + currentFiles[i].getName() + "/"); 

            } else
            { 
                CopySdcardFile(currentFiles[i].getPath(), toFile 
                        + currentFiles[i].getName()); 
            } 
        } 

        return 0; 
    } 



    /**
     * Copies one file byte for byte; returns 0 on success and -1 on any exception.
     */
    public int CopySdcardFile(String fromFile, String toFile) { 

        try { 

            InputStream fosfrom = new FileInputStream(fromFile); 
            OutputStream fosto = new FileOutputStream(toFile); 
            byte bt[] = new byte[BUFF_SIZE]; 
            int c; 
            while ((c = fosfrom.read(bt)) > 0) { 
                fosto.write(bt, 0, c); 
            } 
            fosfrom.close(); 
            fosto.close(); 

            return 0; 

        } catch (Exception ex) { 
            return -1; 
        } 
    } 
    
    public static String getSDPathSD() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir.toString();
    }
    
    /**
     * Returns XMLConfig.DIR1 under the external storage root, or null when storage is not mounted
     * or the directory is missing.
     */
    public static File getSDPathSdCard(){
        File path = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
        	File sdDir = Environment.getExternalStorageDirectory();
            File FilePath = new File(sdDir+File.separator+XMLConfig.DIR1);
            if(FilePath.exists()){
                path = FilePath;
            }
        }
        return path;
    }
    
    /**
     * Event ids take the form ddl_ followed by channel and event, so channel abc and event xy give
     * ddl_abc_xy.
     */
    public static void eventCount(String event_id){
    	if(CommonUtils.isNotEmpty(channel) && CommonUtils.isNotEmpty(event_id))
    		MobclickAgent.onEvent(activity, String.format("ddl_%s_%s", channel,event_id));	
    }	
    
    /**
     * Runs a command and waits for it to exit; returns true unless starting or waiting throws,
     * whatever the exit code.
     */
    public boolean execCommand(String command) {
        boolean result;
        try { 
            Process process = Runtime.getRuntime().exec(command); 
            process.waitFor(); 
            result = true; 
        } catch (Exception e) { 
            e.printStackTrace(); 
            result = false;
        } 
        return result;
    }
    

	public String getLoginUrl() {
		return config.loginUrl;
	}
	
	public String getBillUrl() {
		return config.billUrl;
	}

    /**
     * Posts to the handler, so the download starts on the handler's thread whichever thread calls
     * this.
     */
    public void showDownloadExtraPackage(){
        mHandler.sendEmptyMessage(10000039);
    }
    
    public boolean isBasePackage(){
        return AppStateSaved.isWithBaseRes();
    }
    
    /**
     * Asks the server for the extra archive's Content-Length; identity encoding keeps it equal to
     * the file's own size. Returns -1 as text if the request throws.
     */
    public String getExtraPackageSize(){
        String fileSize = "-1";
        try{
            URL u = new URL(config.extResUrl + "extall.zip");
            HttpURLConnection uc = (HttpURLConnection) u.openConnection();
            uc.setRequestProperty("Accept-Encoding", "identity");
            long totalBytes = uc.getContentLength();
            fileSize = Strings.getUnitFileSize(totalBytes);
        }catch(Exception e){
            Log.d("AutoUpdate", "AutoUpdate:getExtraPackageSize -1");
        }
        return fileSize;
    }
    
	/**
	 * Notifies the Unity object MainLogic through UnitySendMessage with an empty argument.
	 */
	public void onExtPackageDownloaded(){
	    UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloaded", "");
	}
}
