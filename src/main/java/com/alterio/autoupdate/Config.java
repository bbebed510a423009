/*
 * Holds one download's progress as Properties (id, name, url, savePath, length) in a file named
 * savePath plus "_config". The four-string constructor starts a fresh record at length 0. The
 * two-argument constructor wraps a record that ConfigFactory has read back from disk.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 一个下载的进度记录,保存在下载文件旁的 &lt;文件&gt;_config 中,用于断点续传.
 */
public class Config {
	private String path;
	private Properties props;

	Config(String path, Properties props) {
		this.path = path;
		this.props = props;
	}

	Config(String id, String name, String url, String savePath) {
		this(savePath + "_config", new Properties());
		props.setProperty("id", id);
		props.setProperty("name", name);
		props.setProperty("url", url);
		props.setProperty("savePath", savePath);
		setLength(0);
	}

	/** 文件名,不含扩展名. */
	public String getName() {
		return props.getProperty("name");
	}

	/** 下载开始时服务器上的APK版本. */
	public String getId() {
		return props.getProperty("id");
	}

	public String getUrl() {
		return props.getProperty("url");
	}

	public String getSavePath() {
		return props.getProperty("savePath");
	}

	/** 已下载的字节数. */
	public long getLength() {
		// Throws NumberFormatException when the record has no length entry.
		return Long.parseLong(props.getProperty("length"));
	}

	void setLength(long length) {
		props.setProperty("length", Long.toString(length));
	}

	void save() throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		props.store(out, null);
		out.close();
	}

	public void delete() {
		new File(path).delete();
	}
}
