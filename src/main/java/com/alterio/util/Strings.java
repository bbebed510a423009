/*
 * Formats sizes and reads whole HTTP bodies as UTF-8.
 */
package com.alterio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class Strings {
	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/**
	 * 带单位的文件大小,如 1.5MB.
	 */
	public static String getUnitFileSize(long size) {
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is GB. So 1536 gives 1.5KB,
		// 5000000 gives 4.77MB, and anything larger stays in GB.
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + UNITS[unit];
	}

	/**
	 * @return 地址返回的内容,失败时为null.
	 */
	public static String stringWithContentsOfURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				return readStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, including an error status, gives null instead of an exception.
			return null;
		}
	}

	static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
		// reads stays intact.
		return out.toString("UTF-8");
	}
}
