/*
 * Runs each download task on its own thread and writes into a temporary file. With breakpoint
 * support on, the task resumes from that file's length through an HTTP Range request. A complete
 * file is renamed into the finished directory. Task state lives in tasks under the manager's
 * monitor, and every SQLite change happens under that monitor too. Stop, delete and completion
 * clear a DownLoader's worker field, which tells its running thread to return at its next check.
 * Events go through post(), which snapshots the task on the calling thread and hands the event to
 * that task's listener on the main thread.
 */
package com.evdelix.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdelix.download.dbcontrol.DownLoadDbHelper;
import com.evdelix.download.dbcontrol.FileHelper;
import com.evdelix.download.dbcontrol.bean.SQLDownLoadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads tasks on background threads into FileHelper.getTempDirPath() and moves each finished
 * file to FileHelper.getFileDefaultPath() as "(id)fileName". Tasks are kept in SQLite until they
 * finish or are deleted; listeners hear of them on the main thread.
 */
public class DownLoadManager {
    /**
     * Event codes for post(); DESTROY is handled by the switch's default branch.
     */
    private static final int START = 0, PROGRESS = 1, STOP = 2, ERROR = 3, SUCCESS = 4, DESTROY = 5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DownLoadDbHelper db;
    /**
     * Insertion-ordered, so getAllTaskID and stopAllTask go through tasks in the order they were
     * added.
     */
    private final Map<String, DownLoader> tasks = new LinkedHashMap<>();
    /**
     * Only touched on the main thread: written by setSingleTaskListener and read inside posted
     * runnables, so it is not synchronized.
     */
    private final Map<String, DownLoadListener> listeners = new HashMap<>();
    /**
     * Volatile because worker threads read it when a run starts and post() reads it from any
     * thread.
     */
    private volatile boolean isSupportBreakpoint;

    public DownLoadManager(Context context) {
        db = new DownLoadDbHelper(context.getApplicationContext());
    }

    /**
     * -1 when the finished file is already there, 0 when the task exists (it is not started),
     * 1 when the task is added and started.
     */
    public synchronized int addTask(String taskID, String url, String fileName) {
        // The DownLoader is built first only to derive the file paths. The finished-file check
        // comes before the duplicate check, so an existing finished file always gives -1.
        DownLoader downLoader = new DownLoader(taskID, url, fileName);
        if (downLoader.finishedFile().exists()) {
            return -1;
        }
        if (tasks.containsKey(taskID)) {
            // An existing task, even a stopped one, is not restarted here; use startTask.
            return 0;
        }
        tasks.put(taskID, downLoader);
        // The row is saved before the start, so recoverData can bring the task back after a
        // restart.
        db.save(downLoader.info());
        startTask(taskID);
        return 1;
    }

    public synchronized void startTask(String taskID) {
        DownLoader downLoader = tasks.get(taskID);
        // Unknown ids and running tasks are ignored, so one call never starts a second worker for
        // a task that is running.
        if (downLoader == null || downLoader.task.isOnDownloading()) {
            return;
        }
        // The flag is set under the monitor before the thread starts, so a concurrent startTask
        // returns early.
        downLoader.task.setOnDownloading(true);
        downLoader.worker = new Thread(downLoader);
        downLoader.worker.start();
        post(downLoader, START);
    }

    public synchronized void stopTask(String taskID) {
        DownLoader downLoader = tasks.get(taskID);
        if (downLoader == null || !downLoader.task.isOnDownloading()) {
            return;
        }
        // Only clears the worker; the thread is not interrupted and returns at its next isCurrent
        // check, after its current read.
        downLoader.worker = null;
        downLoader.task.setOnDownloading(false);
        // Saves the sizes reached so far, so the row reflects where a resumed run will start.
        db.save(downLoader.info());
        post(downLoader, STOP);
    }

    /** Stops the task and drops its partial file and its row. */
    public synchronized void deleteTask(String taskID) {
        // Removed from tasks first, so later calls treat the id as unknown. The listener entry is
        // kept and receives the DESTROY event.
        DownLoader downLoader = tasks.remove(taskID);
        if (downLoader == null) {
            return;
        }
        downLoader.worker = null;
        downLoader.task.setOnDownloading(false);
        // Only the partial file is removed; a finished file under the same name is left alone.
        downLoader.tempFile().delete();
        db.delete(taskID);
        post(downLoader, DESTROY);
    }

    public synchronized void stopAllTask() {
        // stopTask re-enters this monitor and does not change tasks, so iterating its key set here
        // is allowed.
        for (String taskID : tasks.keySet()) {
            stopTask(taskID);
        }
    }

    public synchronized List<String> getAllTaskID() {
        // A copy, so callers can iterate without holding the monitor.
        return new ArrayList<>(tasks.keySet());
    }

    public synchronized boolean isTaskdownloading(String taskID) {
        DownLoader downLoader = tasks.get(taskID);
        return downLoader != null && downLoader.task.isOnDownloading();
    }

    /** Called on the main thread; the listener gets the task's events from then on. */
    public void setSingleTaskListener(String taskID, DownLoadListener listener) {
        listeners.put(taskID, listener);
    }

    /** True: a started task goes on from its partial file; false: it starts over. */
    public void setSupportBreakpoint(boolean isSupportBreakpoint) {
        this.isSupportBreakpoint = isSupportBreakpoint;
    }

    /** Brings back the stored tasks that this manager does not hold yet, stopped. */
    public synchronized void recoverData(Context context) {
        // Recovered tasks keep their stored sizes and are not started. Their rows are left
        // unchanged, and ids already held are skipped.
        for (SQLDownLoadInfo info : db.getAll()) {
            if (!tasks.containsKey(info.getTaskID())) {
                DownLoader downLoader = new DownLoader(info.getTaskID(), info.getUrl(), info.getFileName());
                downLoader.task.setFileSize(info.getFileSize());
                downLoader.task.setDownFileSize(info.getDownloadSize());
                tasks.put(info.getTaskID(), downLoader);
            }
        }
    }

    private void post(DownLoader downLoader, final int event) {
        final String taskID = downLoader.task.getTaskID();
        // info and breakpoint are captured on the posting thread, so the listener sees the sizes
        // as they were when the event was posted, not when it runs.
        final SQLDownLoadInfo info = downLoader.info();
        final boolean breakpoint = isSupportBreakpoint;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The lookup happens when the runnable runs, so a listener set after the post but
                // before the main looper runs it still gets the event. With no listener the event
                // is dropped.
                DownLoadListener listener = listeners.get(taskID);
                if (listener == null) {
                    return;
                }
                switch (event) {
                    case START:
                        listener.onStart(info);
                        break;
                    case PROGRESS:
                        // Progress read before a stop is not shown after it.
                        if (isTaskdownloading(taskID)) {
                            listener.onProgress(info, breakpoint);
                        }
                        break;
                    case STOP:
                        listener.onStop(info, breakpoint);
                        break;
                    case ERROR:
                        listener.onError(info);
                        break;
                    case SUCCESS:
                        listener.onSuccess(info);
                        break;
                    default:
                        listener.onDestroy(info);
                        break;
                }
            }
        });
    }

    /**
     * One task. Each start runs on a new thread; stopping or deleting the task clears worker, and a
     * thread that is no longer the worker ends without touching the task again.
     */
    private class DownLoader implements Runnable {
        /**
         * task holds the id, name, sizes and running flag. worker is volatile because manager
         * methods write it under the monitor while isCurrent reads it without the lock.
         */
        final TaskInfo task = new TaskInfo();
        final String url;
        volatile Thread worker;

        DownLoader(String taskID, String url, String fileName) {
            task.setTaskID(taskID);
            task.setFileName(fileName);
            this.url = url;
        }

        private String name() {
            // Temp and finished files share this name, so the rename keeps it. Example: id "a/b"
            // with file "game.apk" gives "(a_b)game.apk".
            return "(" + FileHelper.filterIDChars(task.getTaskID()) + ")" + task.getFileName();
        }

        File tempFile() {
            return new File(FileHelper.getTempDirPath(), name());
        }

        File finishedFile() {
            return new File(FileHelper.getFileDefaultPath(), name());
        }

        /**
         * A fresh snapshot on each call. filePath is always the finished path, even while the data
         * is still in the temp file.
         */
        SQLDownLoadInfo info() {
            SQLDownLoadInfo info = new SQLDownLoadInfo();
            info.setTaskID(task.getTaskID());
            info.setUrl(url);
            info.setFileName(task.getFileName());
            info.setFilePath(finishedFile().getAbsolutePath());
            info.setFileSize(task.getFileSize());
            info.setDownloadSize(task.getDownFileSize());
            return info;
        }

        private boolean isCurrent() {
            return worker == Thread.currentThread();
        }

        @Override
        public void run() {
            File temp = tempFile();
            HttpURLConnection connection = null;
            try {
                // With breakpoint support on, a temp file of 100000 bytes makes start 100000 and
                // sends "bytes=100000-". With support off, the download starts at 0.
                long start = isSupportBreakpoint ? temp.length() : 0;
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                if (start > 0) {
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                // 206 keeps start and appends. Any code other than 200 or 206 goes to the error
                // path as an IOException.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // The whole file came, whether or not a range was asked for.
                    start = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                int length = connection.getContentLength();
                // Total size is the offset plus the remaining content length. Example: 100000 +
                // 207200 = 307200. An unknown length (-1) stores 0, which also turns off the size
                // check after the loop.
                task.setFileSize(length < 0 ? 0 : start + length);
                task.setDownFileSize(start);
                InputStream in = connection.getInputStream();
                RandomAccessFile out;
                synchronized (DownLoadManager.this) {
                    // A task deleted meanwhile must not get its partial file back.
                    if (!isCurrent()) {
                        return;
                    }
                    temp.getParentFile().mkdirs();
                    out = new RandomAccessFile(temp, "rw");
                }
                try {
                    // Truncating to start drops any bytes beyond it. After a 200 answer this
                    // empties an old partial file, so no stale tail remains.
                    out.setLength(start);
                    out.seek(start);
                    byte[] buffer = new byte[8192];
                    // -1 forces a PROGRESS event on the first chunk. After that, an event is
                    // posted only when task.getProgress() changes, not for every 8 KB chunk.
                    int shown = -1;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        // Checked after each read and before the write, so a stopped or deleted
                        // task keeps only the bytes already written.
                        if (!isCurrent()) {
                            return;
                        }
                        out.write(buffer, 0, len);
                        task.setDownFileSize(task.getDownFileSize() + len);
                        if (task.getProgress() != shown) {
                            shown = task.getProgress();
                            post(this, PROGRESS);
                        }
                    }
                } finally {
                    // Runs on the early returns as well, so both streams are closed before the
                    // thread ends.
                    out.close();
                    in.close();
                }
                // A stream that ended early is treated as a failure. The error path then saves the
                // row, and a later start with breakpoint support resumes from the temp file's
                // length.
                if (task.getFileSize() > 0 && task.getDownFileSize() != task.getFileSize()) {
                    throw new IOException("connection closed at " + task.getDownFileSize() + " of " + task.getFileSize());
                }
                synchronized (DownLoadManager.this) {
                    if (!isCurrent()) {
                        return;
                    }
                    File finished = finishedFile();
                    finished.getParentFile().mkdirs();
                    // A failed rename throws while still inside this block. The monitor is
                    // released as the exception leaves, and the catch below takes it again to
                    // record the error.
                    if (!temp.renameTo(finished)) {
                        throw new IOException("can't move " + temp + " to " + finished);
                    }
                    worker = null;
                    task.setOnDownloading(false);
                    // A finished task leaves both the map and the database; a later addTask for it
                    // returns -1 because the finished file exists.
                    tasks.remove(task.getTaskID());
                    db.delete(task.getTaskID());
                }
                post(this, SUCCESS);
            } catch (IOException e) {
                // Failures from connecting, from the server's status, from a short body or from
                // the rename all end here, unless the task was stopped or deleted meanwhile.
                synchronized (DownLoadManager.this) {
                    if (!isCurrent()) {
                        return;
                    }
                    worker = null;
                    task.setOnDownloading(false);
                    db.save(info());
                }
                post(this, ERROR);
            } finally {
                // Runs on every path, including the early returns taken after a stop or delete.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
