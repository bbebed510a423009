/*
 * Base of the loader's tasks: it holds shared flags, progress numbers and error text, and routes
 * results to the ResourceLoader singleton. The handler is taken from the loader when the task is
 * built. completedCallBack marks the task and calls the loader directly on the current thread,
 * while errorCallBack and stop reach the loader through that handler.
 */
package com.alterio.autoupdate;

import android.os.Handler;

/**
 * 任务基类.ResourceLoader依次执行的下载,解压和拷贝任务都继承它.
 */
public abstract class Task {
	public int taskId;
	public int taskType;
	public String tipText;
	/** 需要先完成的任务id,-1表示没有. */
	public int needTaskId = -1;
	public volatile boolean started;
	public volatile boolean completed;
	public volatile boolean stoped;
	public String errorText;
	/** 进度,错误等消息都发到ResourceLoader的处理器. */
	protected Handler mHandler = ResourceLoader.getInstance().mHandler;

	/**
	 * currentProcess is this task's own percent, and currenttotalProcess is that percent scaled to
	 * totalProcess, as UnZipTask.update computes it.
	 */
	private int currentProcess;
	private int currenttotalProcess;
	private int totalProcess;

	public Task(int taskId) {
		this.taskId = taskId;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		stoped = true;
		// 在处理器的线程上通知,不与正在遍历任务列表的ResourceLoader.stop()交叉.
		mHandler.post(new Runnable() {
			public void run() {
				ResourceLoader.getInstance().stopedCallBack(Task.this);
			}
		});
	}

	public abstract void doing();

	public abstract void update();

	public void retry() {
		// started stays set, so a retried task still counts as started.
		completed = false;
		stoped = false;
	}

	public void completedCallBack() {
		completed = true;
		ResourceLoader.getInstance().completedCallBack(this);
	}

	public void errorCallBack(int what) {
		mHandler.sendMessage(mHandler.obtainMessage(what, this));
	}

	public int getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(int currentProcess) {
		this.currentProcess = currentProcess;
	}

	public int getCurrenttotalProcess() {
		return currenttotalProcess;
	}

	public void setCurrenttotalProcess(int currenttotalProcess) {
		this.currenttotalProcess = currenttotalProcess;
	}

	public int getTotalProcess() {
		return totalProcess;
	}

	public void setTotalProcess(int totalProcess) {
		this.totalProcess = totalProcess;
	}
}
