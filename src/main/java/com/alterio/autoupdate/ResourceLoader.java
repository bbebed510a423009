/*
 * Runs the list of update tasks one after another and combines their progress into one bar and one
 * transfer readout. Callers call init() and then addTask(). Each add or remove calls
 * reComputeSize(), which splits 100 progress points among the tasks and asks every DownloadTask
 * for its sizes. Once all download sizes arrive on mHandler, confirmUpdate() asks the user before
 * start() launches the first task. Each completed task calls completedCallBack(), which starts the
 * next one that is ready, and the external handler receives 10000015 when all are done.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alterio.util.Strings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 
 * 资源加载器.用来完成资源下载和拷贝资源包到SD卡上的功能,并且显示更新进度.<br>
 * ResourceLoader是单例模式.
 */
public class ResourceLoader {
  /**
   * Made on the first getInstance() call, which also builds the error dialog, so
   * AutoUpdate.activity must already be set.
   */
  private static ResourceLoader instance;

  private Handler externalHandler;
  /** 当前更新进程. */
  private volatile int currentProcess;
  /** 总字节数. */
  private long totalBytes;
  /** 当前已下载总字节数. */
  private long curDownSize;
  /** 所有的任务. */
  private Vector<Task> allTask;
  /** 是否需要确认更新. */
  private boolean needConfirm = false;
  /** 消息确认框. */
  private AlertDialog ab;
  /** 定时器. */
  private Timer timer;

  public static ResourceLoader getInstance() {
    if (instance == null) {
      instance = new ResourceLoader();

      instance.ab = new AlertDialog(AutoUpdate.activity);
      instance.ab.initDialog();
      instance.ab.setTitle(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_app_name")));
    }
    return instance;
  }

  public void init() {
    setCurrentProcess(0);
    allTask = new Vector<Task>();
  }

  public void init(Vector<Task> tasks, Handler externalHandler) {
    allTask = tasks;
    this.externalHandler = externalHandler;

    if (tasks == null) {
      init();
    }

    // 根据所有的任务对进度条进行初始化.
    reComputeSize();
  }

  public void setNeedConfirm(boolean needConfirm) {
    this.needConfirm = needConfirm;
  }

  /**
   * 添加一个任务到任务列表中.
   * 
   * @param task
   *            被添加的任务.
   */
  public void addTask(Task task) {
    if (task != null) {
      // Ids follow the list size, 0, 1, 2 and so on; after a removal, a later add can reuse an id
      // still in the list, and getTask returns the first match.
      task.taskId = allTask.size();
      allTask.add(task);

      // 重新计算各个任务的权重,平均整个进度条.
      reComputeSize();
    }
  }

  /**
   * 计算和统计加载资源包括的所有下载数据量.
   */
  private void reComputeSize() {
    if (allTask == null || allTask.size() == 0) {
      return;
    }

    // 计算每个任务能够分配到的最大进度条数.
    int processAvg = 100 / allTask.size();
    totalBytes = 0;
    curDownSize = 0;
    // needConfirm ends up true only if a DownloadTask is present, so this overrides any earlier
    // setNeedConfirm call.
    needConfirm = false;
    for (int i = 0; i < allTask.size(); i++) {
      Task t = allTask.get(i);
      if (i == allTask.size() - 1) {
        // 最后一个任务,将剩下的总进度条数给它.
        t.setTotalProcess(100 - (allTask.size() - 1) * processAvg);
      } else {
        t.setTotalProcess(processAvg);
      }

      if (t instanceof DownloadTask) {
        DownloadTask downTask = (DownloadTask) t;

        needConfirm = true;
        downTask.computeTotalSize();
        downTask.computeDownloadedSize();
      }
    }
  }

  /**
   * Sums the bytes that the download tasks have so far into curDownSize.
   */
  private long getCurDownSize() {
    curDownSize = 0;
    for (Task t : allTask) {
      if (t instanceof DownloadTask) {
        DownloadTask downTask = (DownloadTask) t;

        curDownSize += downTask.getDownloadedBytes();
      }
    }

    return curDownSize;
  }
  /**
   * 确认更新.在需要下载的时候会调用到.
   */
  public void confirmUpdate() {
    final AlertDialog ab = new AlertDialog(AutoUpdate.activity);
    ab.initDialog();
    // Shows the bytes still to fetch, the total less what has already been downloaded.
    ab.setMessage(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_new_res_why"), Strings.getUnitFileSize(totalBytes - getCurDownSize())));

    Button yes = ab.getButtonYes();
    yes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_confirm")));
    yes.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        ab.myDialogCancel();

        start();

        AutoUpdate.dialog.showProcess();
      }
    });

    Button no = ab.getButtonNo();
    no.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_cancel")));
    no.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        ab.myDialogCancel();
        // Declining the update ends the whole process.
        System.exit(0);
      }
    });

    ab.myDialogShow();
  }

  /**
   * 从执行列表中移除指定完成的任务.
   * 
   * @param taskId
   *            被删除的任务的id.
   */
  public void removeTask(int taskId) {
    // Removing inside the for-each is safe only because the loop breaks right after.
    for (Task t : allTask) {
      if (t.taskId == taskId) {
        allTask.remove(t);

        break;
      }
    }

    // 重新计算各个任务的权重,平均整个进度条.
    reComputeSize();
  }

  /**
   * 更新进度条.
   */
  public synchronized void update() {
    // The tasks' shares add up to at most 100, since reComputeSize splits exactly 100 points;
    // currentProcess is only scratch and is reset below.
    for (Task t : allTask) {
      setCurrentProcess(getCurrentProcess() + t.getCurrenttotalProcess());
    }

    AutoUpdate.dialog.setProgress(currentProcess);

    setCurrentProcess(0);
  }

  /**
   * 缺省的任务回调.任务完成后会被调用.
   * 
   * @param t
   *            执行回调的任务.
   */
  public void completedCallBack(Task t) {
    // Only the first task that is neither started nor completed is looked at; it starts if it has
    // no prerequisite or its prerequisite is done. completedCount counts completed tasks up to
    // that point, so with [done, done] it reaches 2 and signals the end, but with [done, pending]
    // it stops at 1.
    int completedCount = 0;
    for (Task task : allTask) {
      if (!task.started && !task.completed) {
        if (task.needTaskId >= 0) {
          Task needTask = getTask(task.needTaskId);

          if (needTask.completed) {
            start(task);
          }
        } else {
          start(task);
        }

        break;
      } else if (task.completed) {
        completedCount++;
      }
    }

    // 当所有任务都处于完成状态,则所有的资源正常处理完成.
    if (completedCount == allTask.size()) {
      externalHandler.sendEmptyMessage(10000015);
    }
  }

  private void start(Task t) {
    if (!t.started && !t.completed) {
      // 开始处理.
      t.started = true;
      t.start();
    }

    // 通知状态.
    Message msg = new Message();
    // Sent even when the task was already running, so the dialog shows its tip text.
    msg.what = 10000033;
    msg.obj = t;

    mHandler.sendMessage(msg);
  }

  /**
   * 开始处理任务列表.
   */
  public void start() {
    // While confirmation is pending this does nothing; the Yes button calls it again after case
    // 10000037 has cleared needConfirm.
    if (!needConfirm) {
      AutoUpdate.eventCount(EventCountEnum.GXKS);
      // Only the first task starts here; the later ones start from completedCallBack.
      for (Task t : allTask) {
        start(t);

        break;
      }

      mHandler.sendEmptyMessage(10000039);

      update();
    }
  }

  /**
   * 重试指定任务.
   */
  public void retry(Task t) {
    // 通知状态.
    Message msg = new Message();
    msg.what = 10000033;
    msg.obj = t;

    mHandler.sendMessage(msg);

    // The status message is sent before the retry, so the task's tip text shows first.
    t.retry();
  }

  /**
   * 停止任务列表.
   */
  public void stop() {
    for (Task t : allTask) {
      t.stop();
    }

    if (timer != null) {
      timer.cancel();
    }
  }

  void stopedCallBack(Task t) {
    int stopCount = 0;
    for (Task task : allTask) {
      // When every task is stopped or completed, the external handler is told, and the list is
      // emptied.
      if (task.stoped || task.completed) {
        stopCount++;
        Log.d("Unity", "stopedCallBack stopCount2:" + task.stoped);
      }
    }

    if (stopCount == allTask.size()) {
      // 通知任务都已经停止.
      externalHandler.sendEmptyMessage(10000035);

      allTask.clear();
    }
  }

  /**
   * 根据任务id找到任务.
   * 
   * @param taskId
   *            任务id.
   * @return 根据任务id找到的任务.
   */
  private Task getTask(int taskId) {
    for (Task task : allTask) {
      if (task.taskId == taskId) {
        return task;
      }
    }

    return null;
  }

  /**
   * 判断网络是否可用.
   * 
   * @param context
   *            application上下文.
   * @return true表示网络可用,否则表示不可用.
   */
  public static boolean isNetworkAvailable(Context context) {
    boolean isNetworkAvailable = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      isNetworkAvailable = ((ni != null) && (ni.isConnected()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isNetworkAvailable;
  }

  /**
   * 如果有网络错误,则弹出提示消息.
   */
  private void networkMessageBox(final Task t) {
    if (!isNetworkAvailable(AutoUpdate.activity)) {
      DDLMessageBox2(t);
    }
  }

  /**
   * 错误消息提示框.
   */
  private void DDLMessageBox2(final Task t) {
    // The dialog is shared, so an error that arrives while it is showing is dropped.
    if (ab != null && !ab.isShowing()) {
      ab.setMessage(t.errorText);

      Button yes = ab.getButtonYes();
      yes.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_retry")));
      yes.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          ab.myDialogCancel();

          retry(t);
        }
      });

      Button no = ab.getButtonNo();
      no.setText(AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_cancel")));
      no.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          ab.myDialogCancel();
          System.exit(0);
        }
      });

      ab.myDialogShow();
    }
  }

  /**
   * 获取当前更新进度值.
   * 
   * @return 更新进度值.
   */
  public synchronized int getCurrentProcess() {
    return currentProcess;
  }

  /**
   * 设置当前更新进度值.
   * 
   * @param currentProcess
   *            更新进度值.
   */
  public synchronized void setCurrentProcess(int currentProcess) {
    this.currentProcess = currentProcess;
  }

  @SuppressLint("HandlerLeak") public Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // 找到新安装包,设置提示.
      case 10000013:
        AutoUpdate.needInstallApk = true;
        break;
      // 显示错误信息.
      case 10000017:
        AutoUpdate.eventCount(EventCountEnum.XZSB);
        DDLMessageBox2((Task) msg.obj);
        break;

      case 10000021:
        DDLMessageBox2((Task) msg.obj);
        break;
      // 显示校验信息.
      case 10000022:
        AutoUpdate.dialog.setTipMessage(AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "l5_checking_file")));
        break;
      // 显示网络错误信息.
      case 10000023:
        networkMessageBox((Task) msg.obj);
        break;
      // 刷新下载进度到UI上.
      case 10000024:
        update();
        break;
      // 设置相应的对话框显示信息.
      case 10000033:
        Task t = (Task) msg.obj;
        AutoUpdate.dialog.setTipMessage(t.tipText);
        break;
      // 转发给外部处理器.
      case 10000036: {
        externalHandler.sendEmptyMessage(10000036);
      }
        break;
      // 下载任务在获取到服务器端文件大小后的回调.
      case 10000037: {
        int downTaskCount = 0;
        int computeTotalDownTaskCount = 0;
        totalBytes = 0;

        for (Task task : allTask) {
          if (task instanceof DownloadTask) {
            DownloadTask downTask = (DownloadTask) task;

            if (downTask.getTotalBytes() > 0) {
              computeTotalDownTaskCount++;
              // 计算下载数据总量.
              totalBytes += downTask.getTotalBytes();
            }

            downTaskCount++;
          }
        }

        // Waits until every download task reports a size above zero; for example, with two
        // downloads and one still at zero, 2 is not equal to 1. Clearing needConfirm first means
        // the dialog appears only once.
        if (downTaskCount == computeTotalDownTaskCount && needConfirm) {
          needConfirm = false;
          confirmUpdate();
        }
      }
        break;
      // 启动定时器,每秒刷新当前下载流量.
      case 10000039: {
        if (timer != null) {
          timer.cancel();
        }
        // The first tick comes after one second and then every second; each tick posts 10000038
        // back to this handler, so the dialog is updated on the handler's thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {

          @Override
          public void run() {
            mHandler.sendEmptyMessage(10000038);
          }
        }, 1000, 1000);
      }
        break;
      // 刷新当前下载流量.
      case 10000038: {
        // Adds up the download tasks' current bytes into curDownSize and shows it against
        // totalBytes.
        getCurDownSize();
        AutoUpdate.dialog.setDownUpdate(curDownSize, totalBytes);
        curDownSize = 0;
        setCurrentProcess(0);
      }
        break;
      default:
        break;
      }
    }
  };
}
