package com.alterio.autoupdate;

/**
 * 下载状态.
 */
public class Downloader {
	/** 服务器上的资源版本. */
	public static int _CURDOWNLOAD;
}
