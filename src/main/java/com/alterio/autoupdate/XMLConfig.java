/*
 * Plain holder of the update settings, whose public fields other update classes fill in and read.
 * Only the directory constants and dirbase have values here. dirbase is joined after the storage
 * path to form the resource folder, as AppStateSaved does with sdPath + dirbase.
 */
package com.alterio.autoupdate;

/**
 * 版本配置,大部分取自服务器上的版本XML.
 */
public class XMLConfig {
	public static final String DIR1 = "alterio";
	public static final String DIR2 = "lovedance";
	/** assets中的base资源包. */
	public static final String ASSETSALLRES_BASE = DIR2 + "/baseall.zip";

	public String verurl = "";
	public String testverurl = "";
	public String dirbase = "/" + DIR1 + "/" + DIR2 + "/";

	public int curresver;
	public int svrresver;
	public int allresver;
	public int svrapkver;
	public int iver;
	public String apkurl;
	public String resurl;
	public String apkUrlBase;
	public String md5Apk;
	public String md5ApkBase;
	public String md5AllRes;
	public String[] md5Res;
	public String ApkTempFile;

	public String baseResUrl;
	public String md5BaseResAll;
	public int baseResVersionUpdated;
	public int baseResVersionAll;
	/**
	 * Starts with one null slot, so DownLoadMgr's lookup for base0 finds no MD5 and skips the
	 * check until the array is replaced.
	 */
	public String[] md5BaseResUpdated = new String[1];

	public String extResUrl;
	public String md5ExtResAll;

	public int nIsServerMaintain;
	public String strServerMaintain;
	public int nIsServerOpen;
	public String strServerOpen;

	public String serverip;
	public int section;
	public String[] sectionName;
	public String[] sectionIp;
	public String UploadIp;
	public String UploadPort;
	public String DownloadIp;
	public String DownloadPort;

	public String picurl;
	public int picsize;
	public String[] md5Pic;

	public String loginUrl;
	public String billUrl;
	public String feedbackUrl;

	public boolean IsConfigValid() {
		// dirbase starts non-null, so in practice this tests whether resurl has been set.
		return resurl != null && dirbase != null;
	}

	public String GetResUrl() {
		return resurl;
	}
}
