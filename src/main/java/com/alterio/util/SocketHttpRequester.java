/*
 * Builds a multipart/form-data POST by hand: one part per form entry, then an optional file part
 * streamed from disk, then the closing boundary. The reply body comes back as UTF-8 text.
 */
package com.alterio.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以multipart/form-data提交表单和文件.
 */
public class SocketHttpRequester {
	/**
	 * @param file 可为null,此时只提交表单项.
	 * @return 服务器的应答.
	 */
	public static String post(String url, Map<String, String> params, FormFile file) throws Exception {
		// The boundary is dashes plus the current millisecond count. Each part opens with -- and
		// the boundary, and the body ends with -- boundary --.
		String boundary = "---------------------------" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
					+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getParameterName()
					+ "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getContentType()
					+ "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file.getFile());
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		try {
			// A reply status of 400 or above makes getInputStream throw, so the caller gets an
			// exception; disconnect runs in either case.
			return Strings.readStream(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
