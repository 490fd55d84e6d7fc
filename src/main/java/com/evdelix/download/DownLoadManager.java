package com.evdelix.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON: to be written.
 */
public class DownLoadManager {

    public DownLoadManager(Context context) {
    }

    public int addTask(String taskID, String url, String fileName) {
        return 1;
    }

    public void startTask(String taskID) {
    }

    public void stopTask(String taskID) {
    }

    public void deleteTask(String taskID) {
    }

    public void stopAllTask() {
    }

    public List<String> getAllTaskID() {
        return new ArrayList<>();
    }

    public boolean isTaskdownloading(String taskID) {
        return false;
    }

    public void setSingleTaskListener(String taskID, DownLoadListener listener) {
    }

    public void setSupportBreakpoint(boolean isSupportBreakpoint) {
    }

    public void recoverData(Context context) {
    }
}
