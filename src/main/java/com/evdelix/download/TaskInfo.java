/*
 * Holds one download task's state (name, total and downloaded byte counts, running flag and ID)
 * and derives a whole-number percentage and the file extension from it.
 */
package com.evdelix.download;

public class TaskInfo {
    private String fileName;
    private long fileSize = 0;
    private long downFileSize = 0;
    private boolean isOnDownloading;
    private String taskID;

    public void setOnDownloading(boolean onDownloading) {
        isOnDownloading = onDownloading;
    }

    /**
     * Returns 0 while the total size is 0, which avoids dividing by zero. Otherwise it multiplies
     * before dividing so integer math keeps precision: 512 of 2048 bytes gives 100*512/2048 = 25.
     */
    public int getProgress() {
        if (fileSize == 0) {
            return 0;
        } else {
            return (int) (100 * downFileSize / fileSize);
        }
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the lowercased extension with its dot, so "Game.APK" gives ".apk"; returns null when
     * the name is null or has no dot.
     */
    public String getType() {
        String type = null;
        if (fileName != null) {
           String lowerCaseName = fileName.toLowerCase();
            if (lowerCaseName.contains(".")) {
                type = lowerCaseName.substring(lowerCaseName.lastIndexOf("."), lowerCaseName.length());
            }
        }
        return type;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownFileSize(long downFileSize) {
        this.downFileSize = downFileSize;
    }

    public long getDownFileSize() {
        return downFileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getTaskID() {
        return taskID;
    }

    public boolean isOnDownloading() {
        return isOnDownloading;
    }
}
