/*
 * Receives one task's events from DownLoadManager. Each event carries a snapshot of the task taken
 * when it was posted.
 */
package com.evdelix.download;

import com.evdelix.download.dbcontrol.bean.SQLDownLoadInfo;

/**
 * One task's events, on the main thread.
 */
public interface DownLoadListener {
    void onStart(SQLDownLoadInfo info);

    void onProgress(SQLDownLoadInfo info, boolean isSupportBreakpoint);

    void onStop(SQLDownLoadInfo info, boolean isSupportBreakpoint);

    void onError(SQLDownLoadInfo info);

    void onSuccess(SQLDownLoadInfo info);

    void onDestroy(SQLDownLoadInfo info);
}
