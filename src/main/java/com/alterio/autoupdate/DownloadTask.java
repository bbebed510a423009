/*
 * Downloads one file from a URL into the config folder under external storage, while a DownLoadMgr
 * does the transfer and updates this task's byte counts. start() runs doing() on a new thread.
 * doing() checks connectivity, builds a DownLoadMgr that either resumes from
 * AutoUpdate.downloadxml or starts fresh from the URL, and starts it. totalBytes and
 * downloadedBytes go through synchronized accessors because other threads use them; update() turns
 * them into the task's percentage and its share of the overall bar. retry() zeroes them, asks for
 * the total size again and restarts.
 */
package com.alterio.autoupdate;

/**
 * 下载任务.
 * 
 */
public class DownloadTask extends Task {
	/** 下载地址. */
	private String url;

	/** 下载管理器. */
	private DownLoadMgr dm;

	/** 已经下载的数据大小. */
	private volatile long downloadedBytes;

	/** 总共需要下载数据大小. */
	private volatile long totalBytes;

	/**
	 * 创建DownloadTask.
	 * 
	 * @param taskId
	 *            DownloadTask的任务标识号.
	 * @param url
	 *            下载地址.
	 */
	public DownloadTask(int taskId, String url) {
		super(taskId);
		this.taskType = 1;
		this.url = url;
	}

	@Override
	public void doing() {
		try {
			// With no network, code 10000023 is reported, and ResourceLoader shows the retry
			// dialog only if the network is still down when it handles it.
			if (ResourceLoader.isNetworkAvailable(AutoUpdate.activity)) {
				// 获取文件名
				String fileNa = url.substring(url.lastIndexOf("/") + 1,
						url.lastIndexOf("."));

				// A resumable download rebuilds its state from the saved download record;
				// otherwise the manager gets the server version, file name, URL and save path.
				if (AutoUpdate.IsContinueDownLoad(url)) {
					dm = new DownLoadMgr(mHandler, AutoUpdate.config,
							AutoUpdate.downloadxml, this);
				} else {
					dm = new DownLoadMgr(mHandler, AutoUpdate.config,
							Integer.toString(AutoUpdate.config.svrapkver), fileNa,
							url, getSavePath(url), this);
				}
				dm.toStart();
			} else {
				errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
						"l5_network_error"));
				errorCallBack(10000023);
			}
		} catch (Exception e) {
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity,
					"l5_down_error"));
			errorCallBack(10000017);
		}
	}

	/**
	 * 根据url获取下载文件存放路径.
	 * 
	 * @param url
	 *            下载地址.
	 * @return 下载文件存放路径.
	 */
	public static String getSavePath(String url) {
		//获取文件名和扩展名
		String fileNa = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
		String fileEx = url.substring(url.lastIndexOf(".") + 1, url.length());

		return AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "config/" + fileNa + "." +fileEx;
	}

	@Override
	public synchronized void update() {
		if (this.getTotalBytes() > 0) {
			// Example: 5 MB of 20 MB gives 25; with 50 points owned, the overall share becomes 12.
			this.setCurrentProcess((int) ((this.getDownloadedBytes() / (double) this
					.getTotalBytes()) * 100));
			this.setCurrenttotalProcess((int) ((this.getCurrentProcess() / (float) 100) * this
					.getTotalProcess()));

			mHandler.sendEmptyMessage(10000024);
		}
	}

	@Override
	public void start() {
		super.start();
		AutoUpdate.eventCount(EventCountEnum.XZKS);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				doing();
			}
		});
		thread.start();
	}

	@Override
	public void stop() {
		// A completed task stops at once. Otherwise the download, if a DownLoadMgr was already
		// created, is stopped on another thread before super.stop() runs.
		if (completed) {
			super.stop();
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (dm != null) {
						dm.toStop();
					}
					DownloadTask.super.stop();
				}
			});
			thread.start();
		}
	}

	/**
	 * 
	 * 这个任务的回调.在下载中.
	 */
	@Override
	public void completedCallBack() {
		super.completedCallBack();
		AutoUpdate.eventCount(EventCountEnum.XZWC);
	}

	/**
	 * 重试任务.
	 */
	@Override
	public void retry() {
		super.retry();
		// 恢复状态.
		this.setTotalBytes(0);
		this.setDownloadedBytes(0);
		this.setCurrentProcess(0);
		this.setCurrenttotalProcess(0);
		// 重新计算下载数据总量.
		computeTotalSize();
		// The size request only starts DownLoadMgr.computeTotalSize, and the download restarts
		// right after that.
		start();
	}

	/**
	 * 计算需要下载的数据总量.
	 */
	public void computeTotalSize() {
		// The manager is given mHandler and this task to report the size; ResourceLoader's case
		// 10000037 adds up the totals once every download task has one.
		DownLoadMgr.computeTotalSize(url, mHandler, this);
	}

	public void computeDownloadedSize() {
		// The downloaded amount is read from the saved record only when the download can resume;
		// otherwise it stays as it is.
		if (AutoUpdate.IsContinueDownLoad(url)) {
			DownLoadMgr.computeDownloadedSize(AutoUpdate.downloadxml, this);
		}
	}

	/**
	 * 设置已下载数据量.
	 * 
	 * @param downloadedBytes
	 *            已下载量.
	 */
	public synchronized void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	/**
	 * 设置需要下载数据总量.
	 * 
	 * @param totalBytes
	 *            数据总量.
	 */
	public synchronized void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * 当前下载任务的总量.
	 * 
	 * @return 数据总量.
	 */
	public synchronized long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * 当前下载任务的已下载数据量.
	 * 
	 * @return 已下载量.
	 */
	public synchronized long getDownloadedBytes() {
		return downloadedBytes;
	}
}
