/*
 * Loads a download record from the given file into a Config tied to that same path, so later save
 * and delete calls act on that file.
 */
package com.alterio.autoupdate;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * 读取下载进度记录.
 */
public class ConfigFactory {
	/**
	 * @throws Exception 没有记录或无法读取时.
	 */
	public static Config loadConfig(String path) throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(path);
		props.load(in);
		in.close();
		return new Config(path, props);
	}
}
