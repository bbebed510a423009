/*
 * Deletes files in one directory whose names match a pattern with one star.
 */
package com.alterio.autoupdate;

import java.io.File;

/**
 * 按通配符删除文件.
 */
public class DeleteFile {
	/**
	 * @param pathWithStar 文件名中带一个*的路径,如 .../config/*.zip_config
	 */
	public static void deleteFileWithSign(String pathWithStar) {
		int slash = pathWithStar.lastIndexOf('/');
		String sign = pathWithStar.substring(slash + 1);
		// For *.zip_config the prefix is empty and the suffix is .zip_config, so a.zip_config is
		// deleted but a.zip stays; subdirectories are never touched.
		String prefix = sign.substring(0, sign.indexOf('*'));
		String suffix = sign.substring(sign.indexOf('*') + 1);
		File[] files = new File(pathWithStar.substring(0, slash)).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && name.startsWith(prefix) && name.endsWith(suffix)) {
				file.delete();
			}
		}
	}
}
