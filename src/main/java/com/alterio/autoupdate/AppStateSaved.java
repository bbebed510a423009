/*
 * Keeps process-wide key/value app state in memory and mirrors it to config/appstate.txt under the
 * resource directory. newInstance must run first, because it sets the file and reloads the
 * properties from disk. put changes only memory until refresh writes the whole set back.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 保存在资源目录中的应用状态,如资源包类型RES_PACKAGE_TYPE(LARGE大包,BASE base包).
 */
public class AppStateSaved {
	private static File file;
	private static Properties props = new Properties();

	public static void newInstance(String sdPath, String dirbase) {
		file = new File(sdPath + dirbase + "config/appstate.txt");
		reset();
	}

	public static void put(String key, String value) {
		props.setProperty(key, value);
	}

	/** 保存到文件. */
	public static void refresh() {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			props.store(out, null);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 从文件重新读取. */
	public static void reset() {
		// A missing or unreadable file leaves the state empty, so isWithBaseRes then returns
		// false.
		props = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
		} catch (IOException e) {
		}
	}

	public static void deleteAppStateFile() {
		file.delete();
		props = new Properties();
	}

	public static boolean isWithBaseRes() {
		return "BASE".equals(props.getProperty("RES_PACKAGE_TYPE"));
	}
}
