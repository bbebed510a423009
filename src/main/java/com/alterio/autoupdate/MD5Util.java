/*
 * Computes a file's MD5 by streaming it in 8 KB blocks, so a large file never sits in memory
 * whole.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5校验.
 */
public class MD5Util {
	/**
	 * @return 文件的MD5,小写十六进制.
	 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			digest.update(buffer, 0, len);
		}
		in.close();
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Masking and two-digit padding keep every byte at two characters, so byte 0x0a
			// becomes 0a and the result is always 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
