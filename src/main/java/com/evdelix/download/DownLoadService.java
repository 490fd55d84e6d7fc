/*
 * Runs downloads inside a service and toggles them by file MD5. Each start command with a
 * "fileMd5" extra stops that task if it is downloading, and otherwise starts it. A single
 * DownLoadManager is held in a static field and is created lazily by whichever of onCreate,
 * onStartCommand or the binder runs first.
 */
package com.evdelix.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.evdelix.union.dl_common.utils.LogUtil;

public class DownLoadService extends Service {
    private static DownLoadManager downLoadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        initDownloadManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All tasks are stopped before the static reference is cleared, so getDownLoadManager
        // returns null after destruction until the service is created again.
        downLoadManager.stopAllTask();
        downLoadManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e("onStartCommand:");
        initDownloadManager();

        if (intent != null) {
            String fileMd5 = intent.getStringExtra("fileMd5");
            LogUtil.e("onStartCommand:" + fileMd5);
            // A missing or empty MD5 makes the command a no-op.
            if (!TextUtils.isEmpty(fileMd5)) {
                if (downLoadManager.isTaskdownloading(fileMd5)) {
                    downLoadManager.stopTask(fileMd5);
                } else {
                    downLoadManager.startTask(fileMd5);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void initDownloadManager() {
        if (downLoadManager == null) {
            downLoadManager = new DownLoadManager(this);
        }
    }

    public static DownLoadManager getDownLoadManager() {
        return downLoadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    public class DownloadBinder extends Binder {
        public DownLoadManager getDownloadManager() {
            initDownloadManager();
            return downLoadManager;
        }
    }

}
