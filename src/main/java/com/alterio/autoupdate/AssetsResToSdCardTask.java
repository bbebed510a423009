/*
 * Extracts a zip archive bundled in the app's assets into a folder on external storage, and
 * reports progress and the result through the Task base class. start() runs doing() on a new
 * thread, and doing() calls copyAssetsResToSdCard(). That method builds the target paths from
 * AutoUpdate.config.dirbase, chooses which archive to open, and calls unZip(). On success it
 * records the package type and resource version, then calls completedCallBack(). unZip() sets
 * fileSize and unzipSize as it goes, update() turns them into a percentage, and retry() clears
 * them before starting again.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 
 * assets资源拷贝到SD卡的任务.
 * 
 */
public class AssetsResToSdCardTask extends Task {
	/**
	 * Length in bytes of the asset zip, set by unZip(); update() does nothing while it is zero.
	 */
	private long fileSize;
	/**
	 * Running total of the compressed sizes of the entries extracted so far, capped at fileSize so
	 * the percentage never passes 100.
	 */
	private long unzipSize;
	private ZipInputStream zipInputStream;

	public AssetsResToSdCardTask(int taskId) {
		super(taskId);
		// DownloadTask uses 1 here.
		this.taskType = 2;
	}

	@Override
	public void start() {
		super.start();
		AutoUpdate.eventCount(EventCountEnum.AJYKS);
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
		copyAssetsResToSdCard();
	}

	@Override
	public void update() {
		if (fileSize > 0) {
			// Example: 30 MB extracted of a 120 MB archive gives 25; if this task owns 50 points
			// of the overall bar, its share becomes 12.
			this.setCurrentProcess((int) ((unzipSize / (double) fileSize) * 100));
			this.setCurrenttotalProcess((int) ((this.getCurrentProcess() / (float) 100) * this.getTotalProcess()));
			// ResourceLoader.mHandler answers 10000024 by redrawing the overall bar.
			mHandler.sendEmptyMessage(10000024);
		}
	}

	/**
	 * 释放资源zip文件
	 */
	public void copyAssetsResToSdCard() {
		// A dirbase like "/a/b/" splits into "", "a", "b"; part 1 names the data folder and part 2
		// the asset folder holding the zip, so dirbase must yield at least three parts.
		AutoUpdate._iMkDirs = AutoUpdate.config.dirbase.split("/");
		AutoUpdate.DATA_PATH = AutoUpdate.getSDPath()+"/"+AutoUpdate._iMkDirs[1]+"/";
		AutoUpdate.MKDIR=AutoUpdate._iMkDirs[2];
		//是否是大包
		boolean isBigAllRes = false;
		String zipAssetPath = AutoUpdate.MKDIR + File.separator;
		// If XMLConfig.ASSETSALLRES_BASE cannot be opened, all.zip is extracted and LARGE is
		// recorded below; otherwise baseall.zip is extracted and BASE is recorded.
		if(!isBaseAllExists(AutoUpdate.activity)){
			//只有大包文件
			isBigAllRes = true;
			zipAssetPath += "all.zip";
		}else{
			//有base包文件
			isBigAllRes = false;
			zipAssetPath += "baseall.zip";
		}
		
		String outPutPath = AutoUpdate.DATA_PATH + XMLConfig.DIR2 + File.separator;
		// Unlike DATA_PATH, this path appends the whole dirbase directly to the storage root.
		AutoUpdate.Version_Path =  AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "config/";
		AutoUpdate.fromVersionDir = "version8.txt";
		
		mHandler.sendEmptyMessage(10000026);
		
		MobclickAgent.onEvent(AutoUpdate.activity, "kaishi_shanchu_xuanqu");
	    File sd = AutoUpdate.getSDPathSdCard();
	    // Old folders are removed before extraction, and only when the storage root was found.
	    if (sd != null) {
	      AutoUpdate.removeOldPlayerXuanQu(sd);
	    }
	    MobclickAgent.onEvent(AutoUpdate.activity, "shanchu_xuanqu_jieshu");
	    MobclickAgent.onEvent(AutoUpdate.activity, "kaishi");
		
		try {
			// A false result means unZip already set errorText and reported the error; a missing
			// asset or a failed read throws instead and reaches the catch blocks below.
			boolean ret = unZip(AutoUpdate.activity, zipAssetPath, outPutPath);
			if (ret) {
				MobclickAgent.onEvent(AutoUpdate.activity, "jieya");
				//释放完成后设置相关信息
				AppStateSaved.reset();
				AutoUpdate.save_isFirst();
				//释放完成后 获取version.txt文件中的版本号作为APK中内置res的版本
				int version = AutoUpdate.getResAllVersion();
				if(isBigAllRes){
					AppStateSaved.put("RES_PACKAGE_TYPE", "LARGE");//大包
				}else{
					AppStateSaved.put("RES_PACKAGE_TYPE", "BASE");//base包和补丁
				}

				// -1 means no version could be read, and the saved version is then left as it was.
				if (version != -1) {
					AutoUpdate.config.curresver = version;
					AutoUpdate.SaveLocalVer();
				}
				
				AppStateSaved.refresh();
				
				// Forces 100 percent, because the summed compressed sizes can fall short of the
				// archive length, which also holds zip headers.
				unzipSize = fileSize;

				update();

				completedCallBack();
			} else {
				// unZip has already set errorText and reported the error.
				MobclickAgent.onEvent(AutoUpdate.activity, "jieyaFailed");
				AutoUpdate.eventCount(EventCountEnum.AJYSB);
			}
		}  catch (FileNotFoundException e) {
			Log.e("AssetsResToSdCardTask", "AssetsResToSdCardTask:"
					+ e.getMessage());
			AutoUpdate.eventCount(EventCountEnum.AJYSB);
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"l5_zip_notfound_failed"));
			errorCallBack(10000021);
		} catch (Exception e) {
			Log.e("AssetsResToSdCardTask", "AssetsResToSdCardTask:"
					+ e.getMessage());
			AutoUpdate.eventCount(EventCountEnum.AJYSB);
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"l5_extract_failed"));
			errorCallBack(10000021);
		}
	}

	/**
	 * 将assets中的zip文件解压到指定目录
	 * 
	 * @param context
	 * @param zipAssetPath
	 * @param unZipFilePath
	 * @return 空间不足或缺少config/version.txt时返回false,错误已报告
	 * @throws IOException
	 */
	public boolean unZip( Context context, String zipAssetPath, String unZipFilePath) throws IOException {
		boolean state = false;
		File path = new File(unZipFilePath);
		SafeMkdirs(path);
		AssetManager assetManager  = context.getAssets();
		// The descriptor is opened only to read the archive length and is closed at once; openFd
		// works only for assets stored uncompressed in the package.
		AssetFileDescriptor af = assetManager.openFd(zipAssetPath);
		long zipSize = af.getLength();
		af.close();
		fileSize = zipSize;
		
		// 需要的空间按zip文件大小的2.5倍计算
		if(((long)(2.5 * zipSize)) > AutoUpdate.getCurrentAvailableMemorySize()){
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"l5_extract_sd_failed"), (((long)(2.5 * zipSize))/ (1024 * 1024)));
			AutoUpdate.eventCount(EventCountEnum.AJYSBKJBZ);
			errorCallBack(10000021);
		}else{
			
			//取得zip文件的输入流
			InputStream in = assetManager.open(zipAssetPath);
			zipInputStream = new ZipInputStream(in);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// One 1 MB buffer is reused for every entry.
			byte[] b = new byte[1024 * 1024];
			File newFile = null;
			long compressedSize = 0;
			boolean hasVersionTxt = false;
			while (zipEntry != null) {
				newFile = new File(unZipFilePath + File.separator+ zipEntry.getName());
				// Only an entry named exactly config/version.txt counts, and the method succeeds
				// only if one was seen.
				if (("config/version.txt").equals(zipEntry.getName())) {
					hasVersionTxt = true;
				}
				if (!zipEntry.isDirectory()) {
					int len = 0;
					// An archive need not list a file's folders, so they are made here.
					SafeMkdirs(newFile.getParentFile());
					// If the file already exists, FileOutputStream truncates it, so earlier
					// content is overwritten.
					newFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(newFile);
					try {
						// read returns -1 at the end of the current entry, which ends the copy for
						// that entry only.
						while ((len = zipInputStream.read(b)) > 0) {
							fos.write(b, 0, len);
						}
					} finally {
						fos.close();
					}
					// Progress is counted in compressed bytes so that it can be compared with the
					// archive length.
					compressedSize += zipEntry.getCompressedSize();
					unzipSize = compressedSize;
					if(unzipSize >= fileSize){
						unzipSize = fileSize;
					}
					update();
				} else {
					SafeMkdirs(newFile);
				}
				zipEntry = zipInputStream.getNextEntry();
			}
			zipInputStream.close();
			// Files already extracted stay on disk when version.txt is missing.
			if(hasVersionTxt == false){
				errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity,
						"l5_allzip_no_versiontxt_failed"));
				errorCallBack(10000021);
			}
			state = hasVersionTxt;
		}
		return state;
	}

	/**
	 * 查看base包是否存在
	 * @param context
	 * @return
	 */
	public boolean isBaseAllExists(Context context) {
		boolean existFile = false;
		try {
			AssetManager am = context.getAssets();
			// Opening and closing a stream only checks that the asset exists; any IOException is
			// taken to mean it is absent.
			InputStream is = am.open(XMLConfig.ASSETSALLRES_BASE);
			is.close();
			existFile = true;
		} catch (IOException e) {
			existFile = false;
		}
		return existFile;
	}
	
	/**
     * 
     * 这个任务的回调.在unzip.
     */
	@Override
	public void completedCallBack() {
		super.completedCallBack();
		AutoUpdate.eventCount(EventCountEnum.AJYWC);
	}
	
	/**
     * 重试任务.
     */
	@Override
	public void retry() {
		super.retry();
		// Cleared so that update() does not show the previous attempt's percentage.
		fileSize = 0;
		unzipSize = 0;
		this.setCurrentProcess(0);
		this.setCurrenttotalProcess(0);
		start();
	}
	
	/**
	 * 创建一个目录
	 * @param dir
	 */
	static void SafeMkdirs( File dir ) {
		if (!dir.exists()) {
			// The result of mkdirs is not checked; a folder that cannot be made shows up later as
			// a failure to create a file.
			dir.mkdirs();
		}
	}
}
